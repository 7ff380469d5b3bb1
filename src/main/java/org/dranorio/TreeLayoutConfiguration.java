/*
 * Configures tree layout: a Side direction, a root alignment, gaps between adjacent nodes and gaps
 * between levels.
 */
package org.dranorio;

public interface TreeLayoutConfiguration<TreeNode> {

	public Side getDirection();

	public RootAlignment getAlignment();

	public double getGapBetweenNodes(TreeNode nodeBefore, TreeNode nodeAfter);

	public double getGapBetweenLevels(int nextLevel);

	public enum Side {
		Top, Left, Bottom, Right
	};

	public enum RootAlignment {
		Center, TowardsRoot, AwayFromRoot
	}
}

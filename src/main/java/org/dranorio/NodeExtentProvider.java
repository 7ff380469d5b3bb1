/*
 * Supplies the width and height of each tree node for layout.
 */
package org.dranorio;

public interface NodeExtentProvider<TreeNode> {
	public double getWidth(TreeNode treeNode);

	public double getHeight(TreeNode treeNode);
}

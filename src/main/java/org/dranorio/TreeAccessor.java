/*
 * Gives read access to a generic tree: its root, forward and reverse children, first and last
 * child, parent-child test and leaf test.
 */
package org.dranorio;

public interface TreeAccessor<TreeNode> {

	public TreeNode getRoot();
	
	public Iterable<TreeNode> getChildren(TreeNode parentNode);

	public Iterable<TreeNode> getChildrenReverse(TreeNode parentNode);
	
	public TreeNode getFirstChild(TreeNode parentNode);

	public TreeNode getLastChild(TreeNode parentNode);

	public boolean isChildOfParent(TreeNode childNode, TreeNode parentNode);

	public boolean isLeaf(TreeNode node);

}

// Stand-in for the platform: a type named in extension-point signatures.
package kd.bos.entity.tree;

public class TreeNode {
}

/*
 * A node in a named tree. Each node holds its name, a link to its parent and a list of children,
 * and callers link nodes after construction through the setters.
 */
package cse.config.multidimen;

import java.util.List;

public class DimenTreeNode {

    private String nodeName;
    private DimenTreeNode parentNode;
    /**
     * This list stays null until setChildrenNodes is called, so any code that walks the tree must
     * check for null.
     */
    private List<DimenTreeNode> childrenNodes;

    public DimenTreeNode(String nodeName) {

        this.nodeName = nodeName;
    }

    public String getNodeName() {

        return nodeName;
    }

    public DimenTreeNode getParentNode() {

        return parentNode;
    }

    public void setParentNode(DimenTreeNode parentNode) {

        this.parentNode = parentNode;
    }

    public List<DimenTreeNode> getChildrenNodes() {

        return childrenNodes;
    }

    public void setChildrenNodes(List<DimenTreeNode> childrenNodes) {

        this.childrenNodes = childrenNodes;
    }
}

/*
 * Describes one dimension: its name, required flag, weight, prefix character, level settings and
 * dependent dimension. When levelType is "1", it also holds a tree of nodes that findNode searches
 * by name. The first findNode call flattens that tree into nodeList, and every later call searches
 * the cached list.
 */
package cse.config.multidimen;

import java.util.ArrayList;
import java.util.List;

public class DimensionInfo {

    private String dimenName;

    private boolean isRequired;

    private int weight;

    private char prefix;

    private boolean isLevel;

    private String levelType;

    private String dependentDimen;

    private DimenTreeNode nodeTree;

    /**
     * Filled by the first findNode call from the tree held at that time, then reused by later
     * calls.
     */
    private List<DimenTreeNode> nodeList = new ArrayList<>();

    public DimensionInfo(String dimenName, boolean isRequired, char prefix) {
        this.dimenName = dimenName;
        this.isRequired = isRequired;
        this.prefix = prefix;
    }

    public String getDimenName() {
        return this.dimenName;
    }

    public void setDimenName(String dimenName) {
        this.dimenName = dimenName;
    }

    public boolean isRequired() {
        return this.isRequired;
    }

    public void setRequired(boolean required) {
        this.isRequired = required;
    }

    public int getWeight() {
        return this.weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public char getPrefix() {
        return this.prefix;
    }

    public void setPrefix(char prefix) {
        this.prefix = prefix;
    }

    public boolean getIsLevel() {
        return this.isLevel;
    }

    public void setIsLevel(boolean isLevel) {
        this.isLevel = isLevel;
    }

    public String getLevelType() {
        return this.levelType;
    }

    public void setLevelType(String levelType) {
        this.levelType = levelType;
    }

    public String getDependentDimen() {
        return this.dependentDimen;
    }

    public void setDependentDimen(String dependentDimen) {
        this.dependentDimen = dependentDimen;
    }

    public DimenTreeNode getNodeTree() {
        return nodeTree;
    }

    public void setNodeTree(DimenTreeNode nodeTree) {
        this.nodeTree = nodeTree;
    }

    /**
     * Adds each node before its children, which is pre-order. For root A with children B and C,
     * where B has child D, the list becomes A, B, D, C.
     */
    private void midOrderTraversal(DimenTreeNode currentNode) {
        if (currentNode == null) {
            return;
        }
        nodeList.add(currentNode);
        List<DimenTreeNode> childrenNodes = currentNode.getChildrenNodes();
        if (null != childrenNodes && childrenNodes.size() > 0) {
            for (DimenTreeNode currDimenTreeNode : childrenNodes) {
                midOrderTraversal(currDimenTreeNode);
            }
        }
    }

    /**
     * 寻找指定子节点
     */
    public DimenTreeNode findNode(String targetName) {
        // Only a dimension whose levelType is "1" has a searchable tree, so every other dimension
        // fails here before any traversal.
        if (!"1".equals(this.levelType)) {
            throw new IllegalStateException(
                    "levelType('" + this.levelType + "') is not equals '1', so this method can not be invoked!");
        }
        if (nodeTree == null) {
            throw new IllegalStateException("please first initialize the variable nodeTree!");
        }
        // An empty list means the tree has not been walked yet.
        if (nodeList.size() < 1) {
            midOrderTraversal(nodeTree);
        }
        for (DimenTreeNode node : nodeList) {
            // Returns the first match in pre-order, so if names repeat, the match nearest the root
            // along the leftmost branch wins.
            if (node.getNodeName().equals(targetName)) {
                return node;
            }
        }
        // Returns null when no node has that name.
        return null;
    }

}

/*
 * Unchecked error for adding a node already in the tree; its message names both ids.
 */
package com.lornevex.android.widget;

public class DuplicateNodeException extends RuntimeException
{
    public DuplicateNodeException(String childId, String oldParentId)
    {
        super("The node has already been added to the tree: " + childId + ". Old node is:" + oldParentId);
    }
}

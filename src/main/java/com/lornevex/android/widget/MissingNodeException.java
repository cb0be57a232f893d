/*
 * Unchecked error for a node id the tree does not contain.
 */
package com.lornevex.android.widget;

public class MissingNodeException extends RuntimeException
{
    public MissingNodeException(String id)
    {
        super("The tree does not contain the node specified: " + id);
    }
}

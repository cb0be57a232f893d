/*
 * Immutable state of one tree node: its id, depth level, and whether it has children, is visible
 * and is expanded. Every field is final and set once in the constructor; visible has no getter and
 * shows up only in toString.
 */
package com.lornevex.android.widget;

public class TreeNodeInfo<T>
{
    private final T     id;
    private final int   level;
    private final boolean withChildren;
    private final boolean visible;
    private final boolean expanded;

    public TreeNodeInfo(T id, int level, boolean withChildren, boolean visible, boolean expanded)
    {
        this.id = id;
        this.level = level;
        this.withChildren = withChildren;
        this.visible = visible;
        this.expanded = expanded;
    }

    public T getId()
    {
        return id;
    }

    public int getLevel()
    {
        return level;
    }

    public boolean isExpanded()
    {
        return expanded;
    }

    public boolean isWithChildren()
    {
        return withChildren;
    }

    @Override
    public String toString()
    {
        return "TreeNodeInfo [id=" + id + ", level=" + level + ", withChildren="
                + withChildren + ", visible=" + visible + ", expanded=" + expanded + "]";
    }
}

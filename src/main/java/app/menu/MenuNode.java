/*
 * Node of a menu tree with a title built from Unicode code points, aliases, an icon resource and a
 * visibility flag. The constructor links each given child back to the new node as its parent, and
 * getRoot climbs those links to the top. Equality and hashing cover title, aliases, icon and
 * children, recursively, but ignore visibility and parent.
 */
package app.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import androidx.appcompat.content.res.AppCompatResources;

public class MenuNode implements Serializable {
    private final String title;
    private final String[] aliases;
    private final int iconRes;
    private final boolean visible;
    private MenuNode parent;
    /**
     * One shared empty list serves every leaf node.
     */
    private static final List<MenuNode> EMPTY_CHILDREN = Collections.emptyList();
    private final List<MenuNode> children;

    public MenuNode(int titleCodePoint, String[] aliases, int iconRes, boolean visible, MenuNode... children) {
        this(new int[]{titleCodePoint}, aliases, iconRes, visible, children);
    }

    public MenuNode(int[] titleCodePoints, String[] aliases, int iconRes, boolean visible, MenuNode... children) {
        // the title is built from Unicode code points
        this.title = new String(titleCodePoints, 0, titleCodePoints.length);
        this.aliases = aliases;
        this.iconRes = iconRes;
        this.visible = visible;
        // Arrays.asList wraps the varargs array, so the list has a fixed size.
        this.children = children.length == 0 ? EMPTY_CHILDREN : Arrays.asList(children);

        // A node passed as a child to two parents keeps only the later one as its parent.
        for (MenuNode item : children) {
            item.parent = this;
        }
    }

    /**
     * A node that was never passed as a child returns itself.
     */
    public MenuNode getRoot() {
        MenuNode current = this;
        while (null != current.parent) {
            current = current.parent;
        }
        return current;
    }

    public Drawable loadIcon(Context context) {
        return AppCompatResources.getDrawable(context, this.iconRes);
    }

    /**
     * Counts UTF-16 chars, so a title made from one code point above U+FFFF has length 2.
     */
    public int getTitleLength() {
        return this.title.length();
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * A fresh list on each call keeps callers from changing this node's children.
     */
    public List<MenuNode> getChildren() {
        return new ArrayList<>(this.children);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (null == o || this.getClass() != o.getClass()) {
            return false;
        }
        MenuNode other = (MenuNode) o;
        // Aliases are compared element by element; children are compared through their own equals,
        // so whole subtrees must match.
        return !(this.iconRes != other.iconRes || !this.title.equals(other.title) || !Arrays.equals(this.aliases, other.aliases) || !this.children.equals(other.children));
    }

    public boolean hasChildren() {
        return !this.children.isEmpty();
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal nodes always get equal hashes.
        int result = this.title.hashCode();
        result = result * 31 + Arrays.hashCode(this.aliases);
        result = result * 31 + this.iconRes;
        result = result * 31 + this.children.hashCode();
        return result;
    }
}

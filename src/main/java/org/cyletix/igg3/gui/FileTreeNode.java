/*
 * A File subclass that carries a display name separate from its path, plus an optional icon.
 * Components that label items through toString show the name rather than the path.
 */
package org.cyletix.igg3.gui;

import java.io.File;

import javax.swing.ImageIcon;

public class FileTreeNode extends File {

    private ImageIcon m_icon = null;
    private String nodeName = null;

    public FileTreeNode(String fileName, String nodeName) {
        super(fileName);
        this.nodeName = nodeName;
    }

    /**
     * Returns the display name, not the path; this is null if none was given.
     */
    @Override
    public String toString() {
        return nodeName;
    }

    public ImageIcon getM_icon() {
        return m_icon;
    }

    public void setM_icon(ImageIcon m_icon) {
        this.m_icon = m_icon;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

}

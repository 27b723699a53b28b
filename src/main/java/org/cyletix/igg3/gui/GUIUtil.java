package org.cyletix.igg3.gui;

import javax.swing.ImageIcon;

/**
 * Static helpers shared by the GUI classes.
 */
public class GUIUtil {

    /**
     * Reads an image of the resources folder beside the GUI classes.
     */
    public static ImageIcon readImageIcon(String fileName) {
        return new ImageIcon(GUIUtil.class.getResource("resources/" + fileName));
    }
}

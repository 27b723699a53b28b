/*
 * A JFileChooser that opens at GlobalVariables.lastAccessedPath when that path is set and not
 * blank; the second constructor also adds an ExampleFileFilter for one extension.
 */
package org.cyletix.igg3.gui;

import java.io.File;

import javax.swing.JFileChooser;

import org.cyletix.igg3.GlobalVariables;

public class IGGJFileChooser extends JFileChooser {
	public IGGJFileChooser() {

		if (GlobalVariables.lastAccessedPath != null
				&& GlobalVariables.lastAccessedPath.trim().length() > 0)
			setCurrentDirectory(new File(GlobalVariables.lastAccessedPath));
	}

	/**
	 * extend is the single extension the filter accepts and descrp is the description shown for
	 * it.
	 */
	public IGGJFileChooser(String extend, String descrp) {
		if (GlobalVariables.lastAccessedPath != null
				&& GlobalVariables.lastAccessedPath.trim().length() > 0)
			setCurrentDirectory(new File(GlobalVariables.lastAccessedPath));

		ExampleFileFilter filter = new ExampleFileFilter();
		filter.addExtension(extend);
		filter.setDescription(descrp);
		setFileFilter(filter);
	}

}

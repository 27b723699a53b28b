/*
 * Filters a file chooser by extension; matching ignores case because both the stored extensions
 * and the file name are lowercased.
 */
package org.cyletix.igg3.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts folders and the files with one of the given extensions.
 */
public class ExampleFileFilter extends FileFilter {

	private List<String> extensions = new ArrayList<String>();

	private String description;

	public void addExtension(String extension) {
		extensions.add(extension.toLowerCase());
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public boolean accept(File f) {
		String name = f.getName().toLowerCase();
		// Takes the text after the last dot, or the whole name when there is none, so extensions
		// are added without the dot: "data.TXT" matches "txt", but not ".txt".
		return f.isDirectory() || extensions.contains(name.substring(name.lastIndexOf('.') + 1));
	}

	@Override
	public String getDescription() {
		return description;
	}
}

/*
 * Shared program state lives in static fields that every part of the program reads and writes
 * directly. A static initializer sets the limits of the HTTP connection pool, registers plain http
 * and fills the SNP count of each chip. addInforLog appends time-stamped lines to one log file.
 */
package org.cyletix.igg3;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;

import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.cyletix.igg3.entity.PedFile;
import org.cyletix.igg3.entity.Project;
import org.cyletix.igg3.gui.IGG3App;
import org.cyletix.igg3.gui.IGG3View;

/**
 * State shared by the whole program.
 */
public class GlobalVariables {

	public static IGG3App currentApplication;

	public static IGG3View mainView;

	public static Project currentProject;

	public static PedFile currentPedFile;

	public static String lastAccessedPath;

	public static boolean canConnect2Website = false;

	/**
	 * Byte size of each annotation archive held locally, keyed "<chip>.txt.zip" or "hapmap/<name>.zip".
	 */
	public static Map<String, Long> resourceFileSize = new HashMap<String, Long>();

	public static HttpParams httpParams = new BasicHttpParams();

	public static SchemeRegistry connectionSchemeRegistry = new SchemeRegistry();

	public static DefaultComboBoxModel allIntegrationModel = new DefaultComboBoxModel();

	public static DefaultComboBoxModel chipIntegrationModel = new DefaultComboBoxModel();

	/**
	 * Initial length of the genotype bit vectors of each chip: its number of SNPs.
	 */
	public static Map<String, Integer> initialChipBuff = new HashMap<String, Integer>();

	public static final String LOG_FILE = "igg3.log";

	static {
		// Caps the HTTP connection pool built from httpParams at 40 connections in all and 20 per
		// route.
		ConnManagerParams.setMaxTotalConnections(httpParams, 40);
		ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(20));
		// Only the plain http scheme on port 80 is registered in this registry.
		connectionSchemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		// The keys are the chip names of Constants, so a lookup by any of those names finds its
		// count.
		initialChipBuff.put("Affy_Mapping10K", 10204);
		initialChipBuff.put("Affy_Mapping250K_Nsp", 262264);
		initialChipBuff.put("Affy_GenomeWideSNP_6", 906600);
		initialChipBuff.put("Illumina_HumanHap300", 317503);
		initialChipBuff.put("Illumina_HumanHap550", 555352);
		initialChipBuff.put("Illumina_HumanHap1M", 1072820);
	}

	/**
	 * Appends a time-stamped line to the log file.
	 */
	public static synchronized void addInforLog(String infor) {
		// Each call opens the log in append mode, writes one line as "yyyy-MM-dd HH:mm:ss text",
		// and closes it. Being synchronized, calls from several threads write whole lines one
		// after another. An IOException is printed and not thrown, so a failing log never stops
		// the caller.
		try {
			PrintWriter pw = new PrintWriter(new FileWriter(LOG_FILE, true));
			pw.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + infor);
			pw.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}

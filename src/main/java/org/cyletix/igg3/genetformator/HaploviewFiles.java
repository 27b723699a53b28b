/*
 * Writes a Haploview marker information file into a writer the caller owns: one line per SNP, with
 * its rsID and physical position separated by two spaces.
 */
package org.cyletix.igg3.genetformator;

import java.io.BufferedWriter;
import java.util.List;

import org.cyletix.igg3.entity.AnnotSNP;

public class HaploviewFiles {
	public boolean writeMarkerInformationHaploview(BufferedWriter bw, List<AnnotSNP> snpInfo) throws Exception{
		int snpInfoSize = 0;
		snpInfoSize = snpInfo.size();
		AnnotSNP snpInfoRow = null;
		for (int k = 0; k < snpInfoSize; k++) {
			snpInfoRow = snpInfo.get(k);
			bw.write(snpInfoRow.getRSID());
			bw.write("  ");
			bw.write(String.valueOf(snpInfoRow.getPhysicalPosition()));
			bw.write("\n");
		}
		return true;
	}
}

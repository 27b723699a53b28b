/*
 * Writes one HapMap-style genotype table to the given path. The header is "rs# alleles chrom pos"
 * followed by the sample labels. Each SNP row holds its rsID, the "A/B" alleles, the supplied
 * chromosome, its position and a two-letter genotype per sample. All study individuals from
 * GlobalVariables.currentPedFile come first, then the HapMap individuals from hapPed that have an
 * entry in the genotype map.
 */
package org.cyletix.igg3.genetformator;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cyletix.igg3.GlobalVariables;
import org.cyletix.igg3.entity.AnnotSNP;
import org.cyletix.igg3.entity.PedFile;
import org.cyletix.igg3.entity.StatusGtySet;

public class HapMapFiles {
	/**
	 * Opens and closes its own writer, overwriting any file at path, and returns true once writing
	 * finishes. Missing data is the single token "nn" per sample, not one symbol per allele.
	 */
	public boolean writeHapMapGenotypeFile(String path, String chrom, List<AnnotSNP> entries, Map<String, StatusGtySet> indivGtyMap, PedFile hapPed) throws Exception{
		//get SNP information
		int snpSize = entries.size();
		AnnotSNP snp = null;
		int[] orders = new int[snpSize];
		String missingGty = "nn";
		char[] AAlleles = new char[snpSize];
		char[] BAlleles = new char[snpSize];
		for(int i = 0; i < snpSize; i++){
			snp = entries.get(i);
			// orders holds each SNP's index into the per-individual bit sets.
			orders[i] = snp.order;
			AAlleles[i] = snp.getAAllele();
			BAlleles[i] = snp.getBAllele();
		}
		
		//create hap writer
		BufferedWriter bw = new BufferedWriter(new FileWriter(path));
		
		//write HapGtys for HapMap
		List<String> prjIndiLabels = GlobalVariables.currentPedFile.getIndividualLabel();
		List<String> filteredHapIndiLabels = new ArrayList<String>();
		List<String> hapIndiLabels = new ArrayList<String>();
		if(hapPed != null){
			hapIndiLabels = hapPed.getIndividualLabel();				
		}
		bw.write("rs# alleles chrom pos");
		int prjIndiviSize = prjIndiLabels.size();
		int hapIndiviSize = hapIndiLabels.size();
		// Study individuals are all listed even without genotypes and are written as "nn" below.
		// HapMap individuals without genotypes are dropped from both the header and the rows.
		for(int i = 0; i < prjIndiviSize; i ++){
			bw.write(" ");
			bw.write(prjIndiLabels.get(i));
		}
		for(int i = 0; i < hapIndiviSize; i ++){
			if(indivGtyMap.get(hapIndiLabels.get(i)) != null){
				bw.write(" ");
				bw.write(hapIndiLabels.get(i));
				filteredHapIndiLabels.add(hapIndiLabels.get(i));
			}
		}
		hapIndiviSize = filteredHapIndiLabels.size();
		bw.write("\n");
		
		StatusGtySet indivGty = null;
		
		//write hapMapIndis' genotypes
		for(int j = 0; j < snpSize; j ++){
			snp = entries.get(j);
			bw.write(snp.getRSID());			
			bw.write(" ");
			bw.write(snp.getAAllele() + "/" + snp.getBAllele());
			bw.write(" ");
			bw.write(chrom);
			bw.write(" ");
			bw.write(String.valueOf(snp.getPhysicalPosition()));
			
			for(int i = 0; i < prjIndiviSize; i ++){
				indivGty = indivGtyMap.get(prjIndiLabels.get(i));
				bw.write(" ");
				if(indivGty != null){
					if(indivGty.existence.size() > orders[j]
					                  && indivGty.existence.getQuick(orders[j])){
						// The paternal allele comes first, then the maternal, and a set bit
						// selects the B allele. Example: alleles A and G with the paternal bit set
						// and the maternal bit clear give "GA".
						if(indivGty.paternalChrom.getQuick(orders[j])){
							bw.write(String.valueOf(BAlleles[j]));
						}else{
							bw.write(String.valueOf(AAlleles[j]));
						}
						
						if(indivGty.maternalChrom.getQuick(orders[j])){
							bw.write(String.valueOf(BAlleles[j]));
						}else{
							bw.write(String.valueOf(AAlleles[j]));
						}	
					}else{
						bw.write(missingGty);
					}					
				}else{
					bw.write(missingGty);
				}				
			}
			
			for(int i = 0; i < hapIndiviSize; i ++){
				indivGty = indivGtyMap.get(filteredHapIndiLabels.get(i));					
				bw.write(" ");
				if(indivGty == null){
					bw.write(missingGty);
				}else{
					if(indivGty.existence.size() > orders[j]
					                  && indivGty.existence.getQuick(orders[j])){
						if(indivGty.paternalChrom.getQuick(orders[j])){
							bw.write(String.valueOf(BAlleles[j]));
						}else{
							bw.write(String.valueOf(AAlleles[j]));
						}
						
						if(indivGty.maternalChrom.getQuick(orders[j])){
							bw.write(String.valueOf(BAlleles[j]));
						}else{
							bw.write(String.valueOf(AAlleles[j]));
						}
					}else{
						bw.write(missingGty);
					}
				}
			}
			bw.write("\n");
		}
		bw.close();
		return true;
	}
}

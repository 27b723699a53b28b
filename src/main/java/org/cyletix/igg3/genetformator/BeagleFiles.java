/*
 * Writes Beagle-style files: a study file and a HapMap reference file, each made of an "I" header
 * line, one "A"/"T"/"C" line per exported trait and one "M" line per SNP. A separate marker file
 * lists the SNPs. Every individual takes two columns, one per haplotype, so labels and trait
 * values are written twice and genotypes appear as the paternal allele, then the maternal. Study
 * individuals and trait names come from GlobalVariables.currentPedFile. HapMap individuals come
 * from hapPed and are kept only when the genotype map holds them.
 */
package org.cyletix.igg3.genetformator;

import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cyletix.igg3.GlobalVariables;
import org.cyletix.igg3.entity.AnnotSNP;
import org.cyletix.igg3.entity.Individual;
import org.cyletix.igg3.entity.PedFile;
import org.cyletix.igg3.entity.StatusGtySet;

public class BeagleFiles {
	/**
	 * Both writers are supplied by the caller and left open. SNP orders and alleles are cached in
	 * arrays first, so the genotype loops index them by SNP position j. Returns true once writing
	 * finishes; failures surface as exceptions.
	 */
	public boolean writeBeagleFile(BufferedWriter prjBw, BufferedWriter hapBw, List<AnnotSNP> entries, 
			Map<String, StatusGtySet> indivGtyMap, PedFile hapPed, List<String[]> outTraits) throws Exception{
		//get SNP information
		int snpSize = entries.size();
		int[] orders = new int[snpSize];
		String missingGty = "?";
		char[] AAlleles = new char[snpSize];
		char[] BAlleles = new char[snpSize];
		AnnotSNP snp = null;
		for(int i = 0; i < snpSize; i++){
			snp = entries.get(i);
			orders[i] = snp.order;
			AAlleles[i] = snp.getAAllele();
			BAlleles[i] = snp.getBAllele();
		}
		
		//write individual header
		StatusGtySet indivGty = null;
		Individual indiv = null;
		Map<String, Individual> prjIndivMap = GlobalVariables.currentPedFile.getAllIndividuals();	
		List<String> prjIndiLabels = GlobalVariables.currentPedFile.getIndividualLabel();
		prjBw.write("I id");
		int prjIndiviSize = prjIndiLabels.size();
		for(int i = 0; i < prjIndiviSize; i ++){
			prjBw.write(" ");
			prjBw.write(prjIndiLabels.get(i));
			prjBw.write(" ");
			prjBw.write(prjIndiLabels.get(i));
		}
		prjBw.write("\n");
		
		//write phenotypes
		int traitSize = outTraits.size();
		String[] cell = null;
		List<String> avaiTrais = GlobalVariables.currentPedFile.getTraitNames();
		int allTraitSize = avaiTrais.size();
		int[] traitIndex = new int[traitSize];
		// Maps each requested trait to its column in the pedigree's trait list. A name with no
		// match keeps the array default of 0, so it reads the first trait.
		for(int i = 0; i < traitSize; i ++){
			cell = outTraits.get(i);
			for(int j = 0; j < allTraitSize; j ++){
				if(cell[0].equals(avaiTrais.get(j))){
					traitIndex[i] = j;
					break;
				}
			}
		}
		for(int i = 0; i < traitSize; i ++){
			cell = outTraits.get(i);
			
			// The row prefix comes from the start of the trait type text in cell[1]. Any other
			// type writes no prefix, so the line starts with the trait name.
			if(cell[1].startsWith("Affection Status")){
				prjBw.write("A ");
			}else if(cell[1].startsWith("Quantitative Trait")){
				prjBw.write("T ");
			}else if(cell[1].startsWith("Covariate")){
				prjBw.write("C ");
			}
			
			prjBw.write(cell[0]);
			
			for(int j = 0; j < prjIndiviSize; j ++){
				indiv = prjIndivMap.get(prjIndiLabels.get(j));
				prjBw.write(" ");
				prjBw.write(indiv.getTraits().get(traitIndex[i]));
				prjBw.write(" ");
				prjBw.write(indiv.getTraits().get(traitIndex[i]));
			}
			
			prjBw.write("\n");
			
		}
		
		//write study genotypes
		for(int j = 0; j < snpSize; j ++){
			snp = entries.get(j);
			
			prjBw.write("M ");
			prjBw.write(snp.getRSID());
			
			for(int i = 0; i < prjIndiviSize; i ++){
				indivGty = indivGtyMap.get(prjIndiLabels.get(i));
				prjBw.write(" ");
				// The short-circuit && stops getQuick from being called past the end of the
				// existence set. Such alleles, cleared bits and people without genotypes are
				// written as "?".
				if(indivGty != null && indivGty.existence.size() > orders[j]
				                  && indivGty.existence.getQuick(orders[j])){
					if(indivGty.paternalChrom.getQuick(orders[j])){
						prjBw.write(String.valueOf(BAlleles[j]));
					}else{
						prjBw.write(String.valueOf(AAlleles[j]));
					}
				}else{
					prjBw.write(missingGty);
				}
				
				prjBw.write(" ");
				if(indivGty != null && indivGty.existence.size() > orders[j]
				                  && indivGty.existence.getQuick(orders[j])){
					if(indivGty.maternalChrom.getQuick(orders[j])){
						prjBw.write(String.valueOf(BAlleles[j]));
					}else{
						prjBw.write(String.valueOf(AAlleles[j]));
					}
				}else{
					prjBw.write(missingGty);
				}
			}
			prjBw.write("\n");
		}
		
		//write HapGtys for HapMap
		List<String> filteredHapIndiLabels = new ArrayList<String>();
		List<String> hapIndiLabels = new ArrayList<String>();
		// A null hapPed leaves the label list empty. The HapMap file then still gets its "I",
		// trait and "M" lines, but with no individual columns.
		if(hapPed != null){
			hapIndiLabels = hapPed.getIndividualLabel();				
		}
		hapBw.write("I id");
		int hapIndiviSize = hapIndiLabels.size();
		for(int i = 0; i < hapIndiviSize; i ++){
			if(indivGtyMap.get(hapIndiLabels.get(i)) != null){
				hapBw.write(" ");
				hapBw.write(hapIndiLabels.get(i));
				hapBw.write(" ");
				hapBw.write(hapIndiLabels.get(i));
				filteredHapIndiLabels.add(hapIndiLabels.get(i));
			}
		}
		hapBw.write("\n");
		// From here on only the filtered labels are used, which keeps the header, trait and
		// genotype columns aligned.
		hapIndiviSize = filteredHapIndiLabels.size();
		//write phenotypes of hapmapIndis				
		for(int i = 0; i < traitSize; i ++){
			cell = outTraits.get(i);
			
			if(cell[1].startsWith("Affection Status")){
				hapBw.write("A ");
			}else if(cell[1].startsWith("Quantitative Trait")){
				hapBw.write("T ");
			}else if(cell[1].startsWith("Covariate")){
				hapBw.write("C ");
			}
			
			hapBw.write(cell[0]);			
			
			for(int j = 0; j < hapIndiviSize; j ++){					
				hapBw.write(" ");
				// HapMap individuals have no pedigree trait values, so each gets the fixed value
				// cell[2] in both columns.
				hapBw.write(cell[2]);
				hapBw.write(" ");
				hapBw.write(cell[2]);
			}
			
			hapBw.write("\n");
			
		}
		
		//write hapMapIndis' genotypes
		for(int j = 0; j < snpSize; j ++){
			snp = entries.get(j);
			
			hapBw.write("M ");
			hapBw.write(snp.getRSID());
			
			for(int i = 0; i < hapIndiviSize; i ++){
				indivGty = indivGtyMap.get(filteredHapIndiLabels.get(i));					
				
				hapBw.write(" ");
				// indivGty is not null-checked here, because each filtered label was kept only
				// after its map entry was found non-null.
				if(indivGty.existence.size() > orders[j]
				                  && indivGty.existence.getQuick(orders[j])){
					if(indivGty.paternalChrom.getQuick(orders[j])){
						hapBw.write(String.valueOf(BAlleles[j]));
					}else{
						hapBw.write(String.valueOf(AAlleles[j]));
					}
				}else{
					hapBw.write(missingGty);
				}
				
				hapBw.write(" ");
				if(indivGty.existence.size() > orders[j]
				                  && indivGty.existence.getQuick(orders[j])){
					if(indivGty.maternalChrom.getQuick(orders[j])){
						hapBw.write(String.valueOf(BAlleles[j]));
					}else{
						hapBw.write(String.valueOf(AAlleles[j]));
					}
				}else{
					hapBw.write(missingGty);
				}					
			}
			hapBw.write("\n");
		}
		
		return true;
	}
	
	/**
	 * Writes one "rsID position A-allele B-allele" line per SNP, space-separated, into a writer
	 * the caller owns.
	 */
	public void writeMarkerFile(BufferedWriter br, List<AnnotSNP> entries) throws Exception{
		//get SNP information
		int snpSize = entries.size();
		AnnotSNP snp = null;
		for(int i = 0; i < snpSize; i++){
			snp = entries.get(i);
			br.write(snp.getRSID());
			br.write(" ");
			br.write(String.valueOf(snp.getPhysicalPosition()));
			br.write(" ");
			br.write(String.valueOf(snp.getAAllele()));
			br.write(" ");
			br.write(String.valueOf(snp.getBAllele()));
			br.write("\n");
		}
		
	}
}

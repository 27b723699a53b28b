/*
 * Writes BIMBAM-style text exports: a comma-separated SNP position map, per-trait phenotype files,
 * and genotype files for study and HapMap individuals. Study individuals and trait names come from
 * the shared GlobalVariables.currentPedFile, which must be loaded before any of these methods run.
 * The map and genotype methods write to a writer the caller supplies and leave it open. The
 * phenotype methods create and close one file for each matched trait.
 */
package org.cyletix.igg3.genetformator;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cyletix.igg3.GlobalVariables;
import org.cyletix.igg3.entity.AnnotSNP;
import org.cyletix.igg3.entity.ExportSetting;
import org.cyletix.igg3.entity.Individual;
import org.cyletix.igg3.entity.Integration;
import org.cyletix.igg3.entity.PedFile;
import org.cyletix.igg3.entity.StatusGtySet;

public class BIMBAMFiles {
	/**
	 * Writes one "rsID,position" line per SNP, in list order.
	 */
	public void writePositionMapFileBIMBAM(BufferedWriter bw, List<AnnotSNP> snpInfo) throws Exception{
		int snpInfoSize = snpInfo.size();
		for(int i = 0; i < snpInfoSize; i ++){
			AnnotSNP snp = snpInfo.get(i);
			bw.write(snp.getRSID());
			bw.write(",");
			bw.write(String.valueOf(snp.getPhysicalPosition()));
			bw.write("\n");
		}
	}
	
	/**
	 * Makes one file per requested trait whose name (cell[0]) matches a pedigree trait, named
	 * export path + prefix + "." + name + ".pheno", with one value per line in individual-label
	 * order. The path is joined directly to the prefix, so it must already end in a separator. A
	 * requested name that matches no pedigree trait produces no file.
	 */
	public void writeStudyPhenotypeFileBIMBAM(ExportSetting exportSetting) throws Exception{
		String path = exportSetting.getExportPath();
		
		//get export setting
		String prefix = exportSetting.getPrefixFileName();
		List<String[]> outTraits = exportSetting.getTraitProper();
		List<String> avaiTrais = GlobalVariables.currentPedFile.getTraitNames();
		String[] cell = null;
		int traitSize = outTraits.size();
		int allTraitSize = avaiTrais.size();
				
		Individual indiv = null;
		Map<String, Individual> prjIndivMap = GlobalVariables.currentPedFile.getAllIndividuals();	
		List<String> prjIndiLabels = GlobalVariables.currentPedFile.getIndividualLabel();
		int indiviSize = prjIndiLabels.size();
		
		BufferedWriter bw = null;
		
		for(int i = 0; i < traitSize; i ++){
			cell = outTraits.get(i);
			for(int j = 0; j < allTraitSize; j ++){
				// j is the matched trait's position in each individual's trait list. If a name is
				// listed twice among the pedigree traits, the later match reopens and overwrites
				// the same file.
				if(cell[0].equals(avaiTrais.get(j))){
					bw = new BufferedWriter(new FileWriter(path + prefix + "." + cell[0] + ".pheno"));
					for(int k = 0; k < indiviSize; k ++){
						indiv = prjIndivMap.get(prjIndiLabels.get(k));
						bw.write(indiv.getTraits().get(j));
						bw.write("\n");
					}
					bw.close();
				}
			}
		}
	}
	
	/**
	 * For each matched trait, writes a ".hapmap.pheno" file with one line per HapMap label. Every
	 * line holds the fixed value cell[2]; the labels are only stepped through to count the rows.
	 */
	public void writeHapMapPhenotypeFileBIMBAM(Integration integration, ExportSetting exportSetting) throws Exception{
		String path = exportSetting.getExportPath();
		//get export setting
		String prefix = exportSetting.getPrefixFileName();
		List<String[]> outTraits = exportSetting.getTraitProper();
		List<String> avaiTrais = GlobalVariables.currentPedFile.getTraitNames();
		String[] cell = null;
		int traitSize = outTraits.size();
		int allTraitSize = avaiTrais.size();
		
		//create hap writer
		BufferedWriter bw = null;
		Iterator hapIndiLabelIter = null;
		
		for(int i = 0; i < traitSize; i ++){
			cell = outTraits.get(i);
			for(int j = 0; j < allTraitSize; j ++){
				if(cell[0].equals(avaiTrais.get(j))){
					bw = new BufferedWriter(new FileWriter(path + prefix + "." + cell[0] + ".hapmap.pheno"));
					hapIndiLabelIter = integration.getHapIndivLabels().iterator();
					while(hapIndiLabelIter.hasNext()){
						hapIndiLabelIter.next();
						bw.write(cell[2]);
						bw.write("\n");
					}
					bw.close();
				}
			}
		}
	}

	/**
	 * The header is the individual count, the SNP count, then "IND" and the comma-separated
	 * labels. Each SNP row is the rsID plus one two-character genotype per individual, paternal
	 * allele then maternal. Example with A allele 'A' and B allele 'G': existence set, paternal
	 * set and maternal clear gives "GA"; existence clear gives "??".
	 */
	public void writeStudyGenotypeFileBIMBAM(BufferedWriter bw, List<AnnotSNP> entries, Map<String, StatusGtySet> indivGtyMap, Integration integration, ExportSetting exportSetting) throws Exception{
		int snpSize = entries.size();
		AnnotSNP snp = null;
		String aAllele = null;
		String bAllele = null;
		int snpOrder = 0;
		String missingGty = "?";
		StatusGtySet indivGty = null;
		
		List<String> prjIndiLabels = GlobalVariables.currentPedFile.getIndividualLabel();
		int indiviSize = prjIndiLabels.size();
		int writenIndivNum = prjIndiLabels.size();
		bw.write(String.valueOf(writenIndivNum));
		bw.write("\n");
		bw.write(String.valueOf(snpSize));
		bw.write("\n");
		
		//write head
		bw.write("IND");
		for(int k = 0; k < indiviSize; k ++){
			bw.write(",");
			bw.write(prjIndiLabels.get(k));
		}
		bw.write("\n");
		
		for(int j = 0; j < snpSize; j ++){
			snp = entries.get(j);
			bw.write(snp.getRSID());
			// snp.order indexes this SNP inside each individual's bit sets, not its position in
			// entries.
			snpOrder = snp.order;
			aAllele = String.valueOf(snp.getAAllele());
			bAllele = String.valueOf(snp.getBAllele());
			for(int k = 0; k < indiviSize; k ++){
				indivGty = indivGtyMap.get(prjIndiLabels.get(k));
				
				bw.write(",");
				if(indivGty != null){
					// An individual with no genotype set, or with an existence set too short to
					// reach snpOrder, is written as "??". The size check also keeps getQuick in
					// range.
					if(indivGty.existence.size() > snpOrder){
						if(indivGty.existence.getQuick(snpOrder)){							
							if(indivGty.paternalChrom.getQuick(snpOrder)){
								bw.write(bAllele);
							}else{
								bw.write(aAllele);
							}
						}else{
							bw.write(missingGty);
						}
						
						if(indivGty.existence.getQuick(snpOrder)){
							if(indivGty.maternalChrom.getQuick(snpOrder)){
								bw.write(bAllele);
							}else{
								bw.write(aAllele);
							}
						}else{
							bw.write(missingGty);
						}					
					}else{
						bw.write(missingGty);
						bw.write(missingGty);
					}
				}else{
					bw.write(missingGty);
					bw.write(missingGty);
				}			
			}
			bw.write("\n");
		}
	}
	
	/**
	 * Uses the same layout as the study genotype file, but the columns follow the HapMap labels in
	 * integration. Each label is resolved through hapPed to an Individual, and that Individual's
	 * chip label keys the genotype map.
	 */
	public void writeHapMapGenotypeFileBIMBAM(BufferedWriter bw, List<AnnotSNP> entries, Map<String, StatusGtySet> indivGtyMap, Integration integration, ExportSetting exportSetting, PedFile hapPed) throws Exception{
		int snpSize = entries.size();
		AnnotSNP snp = null;
		String aAllele = null;
		String bAllele = null;
		int snpOrder = 0;
		String missingGty = "?";
		StatusGtySet indivGty = null;
		Individual indiv = null;
		Map<String, Individual> hapIndivMap = null;
		
		int writenIndivNum = integration.getHapIndivLabels().size();
		// Phased HapMap data is flagged by " =" after the individual count.
		if(integration.isHapMapPhased()){
			//write the individual number
			bw.write(String.valueOf(writenIndivNum));
			bw.write(" =");
		}else{
			//write the individual number
			bw.write(String.valueOf(writenIndivNum));
		}
		bw.write("\n");
		
		//write head
		bw.write(String.valueOf(snpSize));
		bw.write("\n");
		bw.write("IND");
		Iterator<String> hapIndiLabelIter = integration.getHapIndivLabels().iterator();
		while(hapIndiLabelIter.hasNext()){
			bw.write(",");
			bw.write(hapIndiLabelIter.next());
		}
		bw.write("\n");
		
		for(int j = 0; j < snpSize; j ++){
			snp = entries.get(j);
			bw.write(snp.getRSID());
			snpOrder = snp.order;
			aAllele = String.valueOf(snp.getAAllele());
			bAllele = String.valueOf(snp.getBAllele());
			hapIndivMap = hapPed.getAllIndividuals();			
			hapIndiLabelIter = integration.getHapIndivLabels().iterator();
			while(hapIndiLabelIter.hasNext()){
				// Each HapMap label must exist in hapPed, because the returned Individual is used
				// without a null check.
				indiv = hapIndivMap.get(hapIndiLabelIter.next());
				
				indivGty = indivGtyMap.get(indiv.getLabelInChip());
				
				bw.write(",");
				if(indivGty != null){
					if(indivGty.existence.size() > snpOrder){
						if(indivGty.existence.getQuick(snpOrder)){							
							if(indivGty.paternalChrom.getQuick(snpOrder)){
								bw.write(bAllele);
							}else{
								bw.write(aAllele);
							}
						}else{
							bw.write(missingGty);
						}
						
						if(indivGty.existence.getQuick(snpOrder)){
							if(indivGty.maternalChrom.getQuick(snpOrder)){
								bw.write(bAllele);
							}else{
								bw.write(aAllele);
							}
						}else{
							bw.write(missingGty);
						}					
					}else{
						bw.write(missingGty);
						bw.write(missingGty);
					}
				}else{
					bw.write(missingGty);
					bw.write(missingGty);
				}			
			}
			bw.write("\n");
		}
	}
}

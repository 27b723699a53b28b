/*
 * Holds a pedigree: individuals keyed by chip label, those labels in the order added, and
 * phenotype (trait) names. Each parse method resets allIndividuals and individualLabel and refills
 * them from a tab-, space- or comma-separated text file; parseIGGPed also reads trait columns and
 * checks them against traitNames already set. readCommonPedigrees appends serialized individuals
 * to the current collections, and unloadCommonPedigrees removes entries whose label contains
 * "@*@". saveObjects and readObjects store and restore the collections through Java serialization,
 * and the extract methods derive per-label collections from allIndividuals.
 */
package org.cyletix.igg3.entity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class PedFile implements Cloneable, Serializable{

    /**
     * Gives the copy its own map and lists, so adding or removing entries on one side leaves the
     * other intact, but the Individual objects are shared, so changing one through the copy
     * changes it in the original. Requires traitNames to be non-null, since addAll is called on
     * it.
     */
    public Object clone() throws CloneNotSupportedException{
        PedFile o = null;
        o = (PedFile) super.clone();
        o.allIndividuals = new HashMap<String, Individual>();
        o.allIndividuals.putAll(this.allIndividuals);
        o.traitNames = new ArrayList<String>();
        o.traitNames.addAll(this.traitNames);
        o.individualLabel = new ArrayList<String>();
        o.individualLabel.addAll(this.individualLabel);

        return o;
    }

    /**
     * Returns the live map, so changes made by the caller alter this pedigree.
     */
    public Map<String, Individual> getAllIndividuals() {
        return allIndividuals;
    }

    public void setAllIndividuals(HashMap<String, Individual> allIndividuals) {
        this.allIndividuals = allIndividuals;
    }

    public List<String> getTraitNames() {
        return traitNames;
    }

    public void setTraitNames(List<String> traitNames) {
        this.traitNames = traitNames;
    }

    /**
     * Keyed by chip label: the individual ID for parseHapMapPed and parsePlinkBed, the last column
     * or a generated "-N" for parseIGGPed.
     */
    private Map<String, Individual> allIndividuals = new HashMap<String, Individual>();
    /**
     * Starts null; parseIGGPed calls isEmpty() on it before filling it, so it must be set first,
     * while the other two parsers replace it with an empty list.
     */
    private List<String> traitNames;
    /**
     * Kept parallel to the keys of allIndividuals; unloadCommonPedigrees relies on both holding
     * the same count.
     */
    private List<String> individualLabel = new ArrayList<String>();

    public List<String> getIndividualLabel() {
        return individualLabel;
    }

    public void setIndividualLabel(ArrayList<String> individualLabel) {
        this.individualLabel = individualLabel;
    }

    /**
     * Replaces the current individuals with those in the file: the first line is skipped as a
     * header, blank lines are ignored, and each other line gives family ID, individual ID, father,
     * mother and an integer gender, with further columns not read. The individual ID doubles as
     * the chip label, and trait names are reset to empty. Throws on a duplicate ID or when no data
     * line follows the header, NoSuchElementException on fewer than five fields and
     * NumberFormatException on a non-numeric gender; entries added before a throw stay. Always
     * returns an empty string.
     */
    public String parseHapMapPed(String fileAddress) throws Exception {

        this.allIndividuals = new HashMap<String, Individual>();
        this.traitNames = new ArrayList<String>();
        this.individualLabel = new ArrayList<String>();

        int numLines = 0;
        String info = "";

        BufferedReader br = new BufferedReader(new FileReader(fileAddress));
        try {
            // skip header line
            br.readLine();
            StringBuilder tmpBuffer = new StringBuilder();
            String line;
            String indivLabel;
            // skip blank line
            while ((line = br.readLine()) != null) {
                if (line.length() == 0)
                    continue;

                StringTokenizer tokenizer = new StringTokenizer(line, "\t ,");

                Individual ind = new Individual();
                // A non-blank line made only of separators yields no tokens, adds no individual,
                // yet is still counted in numLines.
                if (tokenizer.hasMoreTokens()) {
                    //familyID
                    tmpBuffer.delete(0, tmpBuffer.length());
                    tmpBuffer.append(tokenizer.nextToken().trim());
                    ind.setFamilyID(tmpBuffer.toString());

                    //individualID
                    tmpBuffer.delete(0, tmpBuffer.length());
                    tmpBuffer.append(tokenizer.nextToken().trim());
                    ind.setIndividualID(tmpBuffer.toString());

                    //DadID
                    tmpBuffer.delete(0, tmpBuffer.length());
                    tmpBuffer.append(tokenizer.nextToken().trim());
                    ind.setDadID(tmpBuffer.toString());

                    //MomID
                    tmpBuffer.delete(0, tmpBuffer.length());
                    tmpBuffer.append(tokenizer.nextToken().trim());
                    ind.setMomID(tmpBuffer.toString());

                    //gender
                    tmpBuffer.delete(0, tmpBuffer.length());
                    tmpBuffer.append(tokenizer.nextToken().trim());
                    ind.setGender(Integer.parseInt(tmpBuffer.toString()));

                    //individualLabel
                    indivLabel = ind.getIndividualID();
                    if (allIndividuals.containsKey(indivLabel))
                        throw new Exception("Individual " + indivLabel + "  is duplicate");

                    ind.setLabelInChip(indivLabel);
                    this.allIndividuals.put(indivLabel, ind);
                    this.individualLabel.add(indivLabel);
                }
                numLines++;
            }
        } finally {
            br.close();
        }

        // numLines counts non-blank lines after the header, so a header-only file also fails here.
        if( numLines == 0 ) {
            throw new Exception("Data format error: empty file");
        }

        return info;
    }

    /**
     * Writes three bytes to test.bed in the working directory, each built from eight flags where
     * flag i adds 2^i: flags 2, 3, 5, 6 give 4+8+32+64 = 108, flags 0, 1, 3, 4 give 1+2+8+16 = 27,
     * and flag 0 alone gives 1.
     */
    public static void main(String args[]){
        PedFile ped = new PedFile();
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream("test.bed")));
            boolean[] bits = new boolean[8];
            bits[2] = true;
            bits[3] = true;
            bits[5] = true;
            bits[6] = true;
            boolean bfile_SNP_major = true;
            byte b = 0;
            int[] bases = new int[8];
            int base0 = 1;
            for (int i = 0; i < 8; i++) {
                bases[i] = base0;
                base0 = base0 * 2;
            }
            for (int i = 7; i >= 0; i--) {
                if (bits[i])
                    b = (byte) (b + bases[i]);

            }

            out.write(b);

            Arrays.fill(bits, false);
            bits[0] = true;
            bits[1] = true;
            bits[3] = true;
            bits[4] = true;

            b = 0;
            for (int i = 7; i >= 0; i--) {
                if (bits[i])
                    b = (byte) (b + bases[i]);

            }

            out.write(b);

            Arrays.fill(bits, false);
            bits[0] = true;

            b = 0;
            for (int i = 7; i >= 0; i--) {
                if (bits[i])
                    b = (byte) (b + bases[i]);

            }

            out.write(b);
            out.close();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

        /**
         * Parses the same way as parseHapMapPed: header skipped, five leading text columns read
         * per line, individual ID used as chip label, earlier contents and trait names discarded,
         * same exceptions, and an empty string returned.
         */
        public String parsePlinkBed(String fileAddress) throws Exception {

        this.allIndividuals = new HashMap<String, Individual>();
        this.traitNames = new ArrayList<String>();
        this.individualLabel = new ArrayList<String>();

        int numLines = 0;
        String info = "";

        BufferedReader br = new BufferedReader(new FileReader(fileAddress));
        try {
            // skip header line
            br.readLine();
            StringBuilder tmpBuffer = new StringBuilder();
            String line;
            String indivLabel;
            // skip blank line
            while ((line = br.readLine()) != null) {
                if (line.length() == 0)
                    continue;

                StringTokenizer tokenizer = new StringTokenizer(line, "\t ,");

                Individual ind = new Individual();
                if (tokenizer.hasMoreTokens()) {
                    //familyID
                    tmpBuffer.delete(0, tmpBuffer.length());
                    tmpBuffer.append(tokenizer.nextToken().trim());
                    ind.setFamilyID(tmpBuffer.toString());

                    //individualID
                    tmpBuffer.delete(0, tmpBuffer.length());
                    tmpBuffer.append(tokenizer.nextToken().trim());
                    ind.setIndividualID(tmpBuffer.toString());

                    //DadID
                    tmpBuffer.delete(0, tmpBuffer.length());
                    tmpBuffer.append(tokenizer.nextToken().trim());
                    ind.setDadID(tmpBuffer.toString());

                    //MomID
                    tmpBuffer.delete(0, tmpBuffer.length());
                    tmpBuffer.append(tokenizer.nextToken().trim());
                    ind.setMomID(tmpBuffer.toString());

                    //gender
                    tmpBuffer.delete(0, tmpBuffer.length());
                    tmpBuffer.append(tokenizer.nextToken().trim());
                    ind.setGender(Integer.parseInt(tmpBuffer.toString()));

                    //individualLabel
                    indivLabel = ind.getIndividualID();
                    if (allIndividuals.containsKey(indivLabel))
                        throw new Exception("Individual " + indivLabel + "  is duplicate");

                    ind.setLabelInChip(indivLabel);
                    this.allIndividuals.put(indivLabel, ind);
                    this.individualLabel.add(indivLabel);
                }
                numLines++;
            }
        } finally {
            br.close();
        }

        if( numLines == 0 ) {
            throw new Exception("Data format error: empty file");
        }

        return info;
    }

    /**
     * Adds individuals from a serialized List<Individual> without clearing the current ones,
     * keying each by its chip label and appending that label to individualLabel. A label already
     * present throws, and individuals added before it remain.
     */
    public void readCommonPedigrees(String fileAddress)throws Exception{


        FileInputStream objFIn = new FileInputStream(fileAddress);
        try {
            BufferedInputStream objOBfs = new BufferedInputStream(objFIn);
            ObjectInputStream localObjIn = new ObjectInputStream(objOBfs);

            List<Individual> indList = (List<Individual>)localObjIn.readObject();
            localObjIn.close();
            objOBfs.close();

            int indSize = indList.size();
            for(int i=0; i<indSize; i++) {
                if( this.allIndividuals.get(indList.get(i).getLabelInChip()) != null )
                    throw new Exception("Family "+indList.get(i).getFamilyID()+" Individual "+indList.get(i).getIndividualID()+"  is duplicate!!");

                this.allIndividuals.put(indList.get(i).getLabelInChip(), indList.get(i));
                this.individualLabel.add(indList.get(i).getLabelInChip());
            }
        } finally {
            objFIn.close();
        }
    }

    /**
     * Walks individualLabel backwards from index allIndividuals.size()-1 and drops each label
     * containing "@*@" from both collections; going backwards keeps remove(i) from shifting
     * entries not yet visited. With four labels where indexes 1 and 3 match, index 3 goes first,
     * then 1, leaving the original 0 and 2.
     */
    public void unloadCommonPedigrees()throws Exception{

        int indSize = this.allIndividuals.size() - 1;
        String label;
        for(int i=indSize; i>=0; i--) {
            if (individualLabel.get(i).indexOf("@*@") >= 0) {
                label = individualLabel.remove(i);
                allIndividuals.remove(label);
            }
        }
    }

    /**
     * Reads a pedigree whose header names the columns and whose rows hold family ID, individual
     * ID, father, mother, gender, optional trait values and a chip label in the last column.
     * Individuals and labels are reset, but traitNames is filled only when empty; otherwise the
     * header's trait names must match it in count and position, or an exception lists each
     * differing pair. Returns the number of rows read and how many lacked a chip label.
     */
    public String parseIGGPed(String fileAddress) throws Exception {

        int colNum = -1;
        this.allIndividuals = new HashMap<String, Individual>();
        List<String> localTraitNames = new ArrayList<String>();
        this.individualLabel = new ArrayList<String>();

        int numLines = 0, numTokens=0;
        int noLabelNum = 0;
        String info = "";

        BufferedReader br = new BufferedReader(new FileReader(fileAddress));
        try {
            //FamID IndivID Dad Mom Gender Pheno LabelinChip
            StringBuilder tmpBuffer = new StringBuilder();
            String line;
            String indivLabel;

            // An empty file leaves colNum at -1 and no trait names; the row loop then has nothing
            // to read.
            if ((line = br.readLine()) != null) {
                // header line holds the phenotype names
                StringTokenizer tokenizer = new StringTokenizer(line, "\t ,");

                colNum = tokenizer.countTokens();
                if (colNum < 6)
                    throw new Exception("Incorrect number of fields on line " + (numLines + 1));

                // Trait names are the header columns between the fifth and the last. With 8
                // columns, five are skipped, colNum drops to 7 so the loop takes columns 5 and 6,
                // then colNum returns to 8 for the row checks. With exactly 6 columns no trait is
                // read.
                if (colNum > 6) {
                    int i_col ;
                    for(i_col=0; i_col<5; i_col++){
                        tokenizer.nextToken();
                    }
                    colNum--;
                    for(; i_col<colNum; i_col++){
                        tmpBuffer.delete(0, tmpBuffer.length());
                        tmpBuffer.append(tokenizer.nextToken().trim());
                        localTraitNames.add(tmpBuffer.toString());
                    }
                    colNum++;
                }
            }

            // The check is by position, so the same names in another order also fail.
            if( this.traitNames.isEmpty() ) {
                this.traitNames.addAll(localTraitNames);
            }else{
                // inconsistent phenotype names
                if( localTraitNames.size() != this.traitNames.size() ) {
                    throw new Exception("You defined "+traitNames.size()+" phenotype(s) in this project. But there are "+localTraitNames.size()+" phoneoype(s) in the chip pedigree file!");
                }
                StringBuilder inconsistentNames = new StringBuilder();
                for( int i=0; i<localTraitNames.size(); i++){
                    if( !traitNames.get(i).equals(localTraitNames.get(i) )) {
                        inconsistentNames.append(traitNames.get(i));
                        inconsistentNames.append(" <> ");
                        inconsistentNames.append(localTraitNames.get(i));
                        inconsistentNames.append('\n');
                    }
                }
                if( inconsistentNames.length()>0 ) {
                    inconsistentNames.insert(0, "Some inconsistent phenotype names between project phenotypes <> chip pedigree file phenotypes\n");
                    throw new Exception(inconsistentNames.toString());
                }

            }

            while ((line = br.readLine()) != null) {
                if (line.length() == 0)
                    continue;

                StringTokenizer tokenizer = new StringTokenizer(line, "\t ,");

                numTokens = tokenizer.countTokens();
                if (numTokens < 6)
                    throw new Exception("Incorrect number of fields on line " + (numLines + 1));

                // Each row must have as many fields as the header, so a missing chip label has to
                // be written as 0 rather than left out.
                if (colNum != numTokens) {
                    throw new Exception("Column number mismatch in pedfile. line " + (numLines + 1) + "Note Missing \"Individual Label\" should be 0");
                }

                Individual ind = new Individual();
                if (tokenizer.hasMoreTokens()) {
                    //familyID
                    tmpBuffer.delete(0, tmpBuffer.length());
                    tmpBuffer.append(tokenizer.nextToken().trim());
                    ind.setFamilyID(tmpBuffer.toString());

                    //individualID
                    tmpBuffer.delete(0, tmpBuffer.length());
                    tmpBuffer.append(tokenizer.nextToken().trim());
                    ind.setIndividualID(tmpBuffer.toString());

                    //DadID
                    tmpBuffer.delete(0, tmpBuffer.length());
                    tmpBuffer.append(tokenizer.nextToken().trim());
                    ind.setDadID(tmpBuffer.toString());

                    //MomID
                    tmpBuffer.delete(0, tmpBuffer.length());
                    tmpBuffer.append(tokenizer.nextToken().trim());
                    ind.setMomID(tmpBuffer.toString());

                    //gender
                    tmpBuffer.delete(0, tmpBuffer.length());
                    tmpBuffer.append(tokenizer.nextToken().trim());
                    ind.setGender(Integer.parseInt(tmpBuffer.toString()));

                    //individualLabel
                    if (numTokens == 6) {
                        tmpBuffer.delete(0, tmpBuffer.length());
                        tmpBuffer.append(tokenizer.nextToken().trim());

                        indivLabel = tmpBuffer.toString();
                    }else{
                        // Decrementing numTokens stops the trait loop one field early so the last
                        // field is left for the label: 8 fields give traits from fields 5 and 6
                        // and the label from field 7.
                        numTokens--;
                        for(int i_col=5; i_col<numTokens; i_col++){
                            tmpBuffer.delete(0, tmpBuffer.length());
                            tmpBuffer.append(tokenizer.nextToken().trim());
                            ind.addTrait(tmpBuffer.toString());
                        }
                        //individualLabel
                        {
                            tmpBuffer.delete(0, tmpBuffer.length());
                            tmpBuffer.append(tokenizer.nextToken().trim());
                        }
                        indivLabel =  tmpBuffer.toString();
                    }

                    // A label of 0 is replaced by "-1", "-2" and so on in row order, counted by
                    // noLabelNum; generated labels skip the duplicate check.
                    if( indivLabel.length()==0 || indivLabel.equals("0") ) {
                        ++noLabelNum;
                        indivLabel = "-" + noLabelNum;
                    }else if (allIndividuals.containsKey(indivLabel))
                        throw new Exception("Individual " + indivLabel + "  is duplicate");

                    ind.setLabelInChip(indivLabel);
                    this.allIndividuals.put(indivLabel, ind);
                    this.individualLabel.add(indivLabel);
                }
                // Counts only non-blank data rows; this is the individuals figure in the returned
                // summary.
                numLines++;
            }
        } finally {
            br.close();
        }

        info = numLines+" individuals read; "+noLabelNum+" have no chip label.";
        return info;
    }

    /**
     * Returns null when no individual has that chip label or when the map is null.
     */
    public Individual getIndiviByChipLabel(String label){
        if( allIndividuals == null ) return null;

        return allIndividuals.get(label);
    }

    /**
     * Gives each chip label its own new StatusGtySet, one entry per individual.
     */
    public HashMap<String, StatusGtySet> extractIndivNullGenotypes(){
        if( allIndividuals == null ) return null;

        HashMap<String, StatusGtySet> indGty = new HashMap<String, StatusGtySet>();
        for( Map.Entry<String, Individual> m1 : allIndividuals.entrySet() ) {
            indGty.put(m1.getKey(), new StatusGtySet());
        }

        return indGty;
    }

    /**
     * The set orders labels by string comparison, not by the order they were read.
     */
    public TreeSet<String> extractIndivChipLabels(){
        if( allIndividuals == null ) return null;

        TreeSet<String> inds = new TreeSet<String>();
        for( Map.Entry<String, Individual> m1 : allIndividuals.entrySet() ) {
            inds.add( m1.getKey());
        }

        return inds;
    }

    /**
     * Serializes this whole object to path + "ped.obj"; no separator is inserted, so path must
     * already end with one to place the file inside a directory. The Individual objects are
     * written too and must be serializable. Returns true or throws.
     */
    public boolean saveObjects(String path) throws Exception{

        boolean succeed = false;
        FileOutputStream objFOut = new FileOutputStream(path+"ped.obj");
        try {
            BufferedOutputStream objOBfs = new BufferedOutputStream(objFOut);
            ObjectOutputStream objOut = new ObjectOutputStream(objOBfs);
            objOut.writeObject(this);
            objOut.flush();
            objOut.close();
            objOBfs.flush();
            objOBfs.close();
        } finally {
            objFOut.close();
        }

        succeed = true;
        return succeed;
    }

    /**
     * Reads path, File.separator and "ped.obj", then takes over the three collections of the read
     * object instead of replacing this instance. If readObject throws, the fields keep their
     * earlier values.
     */
    public boolean readObjects(String path) throws Exception{

        PedFile obj;
        boolean succeed = false;

        FileInputStream objFIn = new FileInputStream(path+ File.separator+"ped.obj");
        BufferedInputStream objIBfs = new BufferedInputStream(objFIn);
        ObjectInputStream objIn = new ObjectInputStream(objIBfs);

        try {
            obj = (PedFile)objIn.readObject();
            this.allIndividuals = obj.allIndividuals;
            this.individualLabel = obj.individualLabel;
            this.traitNames = obj.traitNames;
        } finally {
            objIn.close();
        }

        succeed = true;
        return succeed;
    }
}

/*
 * Holds one project's settings and saves them to an XML file in the working directory, or loads
 * them back from it. The file is named after the project. The constructors create empty
 * collections. The add, remove and set methods then fill the chip file map, the common genotype
 * file sets, the phenotype names and the integrations, keyed or checked by name.
 * writeProjectVariables builds a DOM tree from these fields and writes it out.
 * readProjectVariables parses the same file and adds its contents to the current object, so the
 * two must agree on element names and on how lists are flattened to text.
 */
package org.cyletix.igg3.entity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.crimson.tree.XmlDocument;
import org.cyletix.util.file.LocalFileFunc;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class Project {
	
	
	/**
	 * Every constructor creates its own empty chip map and lists, so the add methods can be called
	 * right away without null checks.
	 */
	public Project(String name, Date createdDate, String pedigreeFilePath,
			String workingPath) {
		super();
		this.name = name;
		this.createdDate = createdDate;
		this.pedigreeFilePath = pedigreeFilePath;
		this.workingPath = workingPath;
		this.chipFilePathList = new MultiValueMap();
		this.integrationList = new ArrayList<Integration> ();
		this.commonGenetFileSetList = new ArrayList<CommonGenetFileSet>();
		this.phenotypeNames = new ArrayList<String> ();
	}
	
	/**
	 * Leaves createdDate and pedigreeFilePath null; createdDate must be set, by a setter or by
	 * readProjectVariables, before writeProjectVariables formats it.
	 */
	public Project(String name, String workingPath) {
		super();
		this.name = name;
		this.workingPath = workingPath;
		this.chipFilePathList = new MultiValueMap();
		this.integrationList = new ArrayList<Integration> ();
		this.commonGenetFileSetList = new ArrayList<CommonGenetFileSet>();
		this.phenotypeNames = new ArrayList<String> ();
	}
	

	public Project(String name, Date createdDate, String workingPath) {
		super();
		this.name = name;
		this.createdDate = createdDate;
		this.workingPath = workingPath;
		this.chipFilePathList = new MultiValueMap();
		this.integrationList = new ArrayList<Integration> ();
		this.commonGenetFileSetList = new ArrayList<CommonGenetFileSet>();
		this.phenotypeNames = new ArrayList<String> ();
	}
	public void addCommonGenetFileSet(CommonGenetFileSet set){
		this.commonGenetFileSetList.add(set);
	}
	public List<Integration> getIntegrationList() {
		return integrationList;
	}

	/**
	 * Stores the given list object itself, so later changes made through either reference affect
	 * this project.
	 */
	public void setIntegrationList(ArrayList<Integration> integrationList) {
		this.integrationList = integrationList;
	}
	/**
	 * Rejects an integration whose name is already in the list, using isAvailableIntegrationName,
	 * which returns true when the name is taken.
	 */
	public void addAIntegration(Integration integration) throws Exception{
		if(this.isAvailableIntegrationName(integration.getName())){
			throw new Exception(integration.getName() + " is a duplicated name in this project!");
		}else{
			this.integrationList.add(integration);
		}
	}
	
	/**
	 * Returns true when some integration already has this name, and false when the name is free.
	 * Scanning from the end gives the same answer as scanning from the start, because any match
	 * returns at once.
	 */
	public boolean isAvailableIntegrationName(String name){
		for(int i = this.integrationList.size() - 1; i >= 0; i --){
			if(this.integrationList.get(i).getName().equals(name)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same rule as for integrations: true means a set with this name already exists.
	 */
	public boolean isAvailableCommonGenetFileSetName(String name){
		for(int i = this.commonGenetFileSetList.size() - 1; i >= 0; i --){
			if(this.commonGenetFileSetList.get(i).getName().equals(name)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Walks backwards so that removing index i does not shift the entries still to be visited.
	 * Every integration with a matching name is removed, and each one's result path is passed to
	 * LocalFileFunc.delAll.
	 */
	public void removeAIntegration(String name) throws Exception {
		
		for(int i = this.integrationList.size() - 1; i >= 0; i --){
			if(this.integrationList.get(i).getName().equals(name)){
				//drop the integration and delete its result path
				Integration integration = this.integrationList.remove(i);
				LocalFileFunc.delAll(new File(integration.getResultPath()));
			}
		}
	}
	
	/**
	 * Removes every set with a matching name and iterates backwards for the same index-shift
	 * reason; an unknown name leaves the list unchanged.
	 */
	public void removeACommonGentypeSet(String name) throws Exception {
			for(int i = this.commonGenetFileSetList.size() - 1; i >= 0; i --){
				if(this.commonGenetFileSetList.get(i).getName().equals(name)){
					this.commonGenetFileSetList.remove(i);
				}
			}
	}
	

	/** working path of this project */
	private String workingPath;
	
	/** Chip genotype files*/
	protected MultiValueMap chipFilePathList;//key is the chip type and value is the file path

	/** pedigree file path*/
	private String pedigreeFilePath;
	
	/** creation datetime */
	private Date createdDate; 
	/** project name */
	private String name;
	/** IBD estimation/integrations on this project*/
	private List<Integration> integrationList;
	/** The common genotype file set of this project */
	protected List<CommonGenetFileSet> commonGenetFileSetList;
	
	/** The PedFile object of this project*/
	private PedFile pedFile;
	public PedFile getPedFile() {
		return pedFile;
	}
	public void setPedFile(PedFile pedFile) {
		this.pedFile = pedFile;
	}

	/** Phenotype names */
	private List<String> phenotypeNames;
	public void addPhenotypeName(String phe){
		this.phenotypeNames.add(phe);
	}
	public List<String> getPhenotypeNames() {
		return phenotypeNames;
	}
	public void setPhenotypeNames(List<String> phenotypeNames) {
		this.phenotypeNames = phenotypeNames;
	}
	public List<CommonGenetFileSet> getCommonGenetFileSetList() {
		return commonGenetFileSetList;
	}
	public void setCommonGenetFileSetList(List<CommonGenetFileSet> commonGenetFileSetList) {
		this.commonGenetFileSetList = commonGenetFileSetList;
	}
	
	public String getWorkingPath() {
		return workingPath;
	}
	public void setWorkingPath(String workingPath) {
		this.workingPath = workingPath;
	}
	public MultiValueMap getChipFilePathList() {
		return chipFilePathList;
	}
	public void setChipFilePathList(MultiValueMap chipFilePathList) {
		this.chipFilePathList = chipFilePathList;
	}
	/**
	 * putAll on a MultiValueMap adds the incoming values under each key instead of replacing the
	 * values already there.
	 */
	public void addChipFilePathList(MultiMap chipFilePathList) {
		this.chipFilePathList.putAll(chipFilePathList);
	}
	/**
	 * Removes just one path from the chip type's value collection, leaving the other paths of that
	 * type in place.
	 */
	public void removeAChipFilePath( String chipType,String fileName) {
		this.chipFilePathList.remove(chipType,fileName);
	}
	
	/**
	 * Drops the chip type together with all of its paths.
	 */
	public void removeAChipType( String chipType) {
		this.chipFilePathList.remove(chipType);
	}
	
	
	public String getPedigreeFilePath() {
		return pedigreeFilePath;
	}
	public void setPedigreeFilePath(String pedigreeFilePaht) {
		this.pedigreeFilePath = pedigreeFilePaht;
	}
	public Date getCreatedDate() {
		return createdDate;
	}
	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * Builds the whole document in memory and only then opens the output file, so a failure while
	 * building leaves any existing project file untouched. Each optional section is written only
	 * when it is non-empty, and readProjectVariables treats a missing section as empty.
	 */
	public void writeProjectVariables() throws Exception{
		int i;
		  /* Create DOM tree to hold xml data. */
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		Element root;
		 Element attriNode;
		try
		{
			db = dbf.newDocumentBuilder();
		}
		catch(ParserConfigurationException pce)
		{
		   // Wraps the parser configuration failure in a plain Exception with the original text,
		   // matching this method's throws clause.
		   throw new Exception (pce.toString());
		}  

		Document doc = null;
		doc = db.newDocument();
		root = doc.createElement("IGGProject");
		doc.appendChild(root);
		
		attriNode = doc.createElement("name");
		root.appendChild(attriNode);
		Text value = doc.createTextNode(this.name);
		attriNode.appendChild(value);
		
		
		attriNode = doc.createElement("createdTime");
		root.appendChild(attriNode);
		// Hyphens separate the time fields as well as the date fields. readProjectVariables parses
		// with the same pattern, so the two must change together. createdDate must be non-null
		// here.
		SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
		value = doc.createTextNode(sFormat.format(createdDate));
		attriNode.appendChild(value);
		
		attriNode = doc.createElement("workingPath");
		root.appendChild(attriNode);
		value = doc.createTextNode(workingPath);
		attriNode.appendChild(value);
		
		value = doc.createTextNode(pedigreeFilePath);
		// The element is left out for a null path, so on reading the field keeps whatever value it
		// had before.
		if(pedigreeFilePath != null){
			attriNode = doc.createElement("pedigreeFilePath");
			root.appendChild(attriNode);
			attriNode.appendChild(value);
		}
		// One chipFile element is written per chip type. All paths of that type go into a single
		// path element, as the toString text of the map's value collection.
		if(this.chipFilePathList.size() > 0){
			attriNode = doc.createElement("chipFilePathList");
			Iterator iter = this.chipFilePathList.keySet().iterator();
			while(iter.hasNext()){
				Object key = iter.next();
				Element chipFile = doc.createElement("chipFile");
				chipFile.setAttribute("type", key.toString());
				attriNode.appendChild(chipFile);
				Element filePath = doc.createElement("path");
				chipFile.appendChild(filePath);
				// With two paths a.txt and b.txt under one type, the text becomes "[a.txt,
				// b.txt]", which the reader trims back to two entries.
				Text paths = doc.createTextNode(this.chipFilePathList.get(key).toString());
				filePath.appendChild(paths);
			}
			root.appendChild(attriNode);
		}
		int commonGenetFileSetSize = this.commonGenetFileSetList.size();
		if(commonGenetFileSetSize > 0){
			attriNode = doc.createElement("commonGenetFileSetList");
			root.appendChild(attriNode);
			for(i = 0; i < commonGenetFileSetSize; i ++){
				CommonGenetFileSet key = this.commonGenetFileSetList.get(i);
				Element fileSet = doc.createElement("commonGenetFileSet");
				attriNode.appendChild(fileSet);
				fileSet.setAttribute("name",key.getName());
				fileSet.setAttribute("pedigreeFileName",key.getPedigreeFileName());
				fileSet.setAttribute("mapFileName",key.getMapFileName());
				// A null binary file name is stored as an empty attribute, and the reader skips
				// empty values, so the name comes back as unset.
				fileSet.setAttribute("plinkBinaryFileName",key.getPlinkBinaryFileName()==null?"":key.getPlinkBinaryFileName());
				fileSet.setAttribute("mapFileName",key.getMapFileName());
				fileSet.setAttribute("strand", String.valueOf(key.getStrand()));
				fileSet.setAttribute("chromIndex", String.valueOf(key.getChromIndex()));
				fileSet.setAttribute("rsIndex", String.valueOf(key.getRsIndex()));
				fileSet.setAttribute("posIndex", String.valueOf(key.getPosIndex()));
			}
		}
		
		//Phenotype names
		int phenotypeNameSize = this.phenotypeNames.size();
		if(phenotypeNameSize > 0){
			attriNode = doc.createElement("phenotypeNames");
			root.appendChild(attriNode);
			StringBuilder names = new StringBuilder();
			for(i = 0; i < phenotypeNameSize; i ++){
				// Each name is followed by a comma, so for "height" and "weight" the attribute is
				// "height,weight,". The trailing comma gives no extra entry when split on reading.
				names.append(this.phenotypeNames.get(i)).append(',');
			}
			attriNode.setAttribute("names", names.toString());
		}
		
		int integrationSize = this.integrationList.size();
		if(integrationSize > 0){
			attriNode = doc.createElement("integrationList");
			root.appendChild(attriNode);
			for(i = 0; i < integrationSize; i ++){
				Integration key = this.integrationList.get(i);
				Element integration = doc.createElement("integration");
				attriNode.appendChild(integration);
				integration.setAttribute("name",key.getName());
				integration.setAttribute("freqPopulation",key.getFreqPopulation());
				integration.setAttribute("resultPath",key.getResultPath());
				integration.setAttribute("hasHapMap",String.valueOf(key.isHapMapSet()));
				integration.setAttribute("hapMapPhased",String.valueOf(key.isHapMapPhased()));
				if(key.getPhysicalRegionMap().size() > 0){
					Element physicalRegionMap = doc.createElement("physicalRegionMap");
					integration.appendChild(physicalRegionMap);
					Iterator<String> iter = key.getPhysicalRegionMap().keySet().iterator();
					while(iter.hasNext()){
						Object regionKey = iter.next();
						Element chromosome = doc.createElement("chromosome");
						chromosome.setAttribute("name", regionKey.toString());
						physicalRegionMap.appendChild(chromosome);
						Element regions = doc.createElement("regions");
						chromosome.appendChild(regions);
						StringBuilder regs = new StringBuilder();
						// Each region number is followed by a space, for example {100, 250}
						// becomes "100 250 ". Split on spaces, this yields just "100" and "250".
						long[] longReg = key.getPhysicalRegionMap().get(regionKey);
						for(int j = 0 ; j < longReg.length; j ++){
							regs.append(longReg[j]).append(' ');
						}
						Text numbers = doc.createTextNode(regs.toString());
						regions.appendChild(numbers);
					}
				}
				// The chromResult and hapIndivLabels collections are stored as their toString
				// text; the reader cuts off the first and last characters and splits on commas.
				if(key.getChromResult().size() > 0){
					Element chromResult = doc.createElement("chromResult");
					integration.appendChild(chromResult);
					value = doc.createTextNode(key.getChromResult().toString());
					chromResult.appendChild(value);
				}
				if(key.getHapIndivLabels().size() > 0){
					Element hapIndivLabels = doc.createElement("hapIndivLabels");
					integration.appendChild(hapIndivLabels);
					value = doc.createTextNode(key.getHapIndivLabels().toString());
					hapIndivLabels.appendChild(value);
				}
			}
		}
		// The target is workingPath/name.xml, the same path readProjectVariables looks for. An
		// existing file is overwritten.
		FileOutputStream outStream = new FileOutputStream(this.workingPath + File.separator + this.name + ".xml");
		try
		{
			// The cast to the Crimson XmlDocument works only when the DocumentBuilderFactory
			// yields Crimson documents; otherwise a ClassCastException is thrown before anything
			// is written.
			OutputStreamWriter outWriter = new OutputStreamWriter (outStream, "UTF-8");	
			((XmlDocument)doc).write(outWriter, "UTF-8");
			outWriter.close();
		}
		finally
		{
			// Runs even when writing fails, so the file stream is released either way.
			outStream.close();
		}
		
	}
	/**
	 * Appends to the current collections rather than replacing them. It should run once, on a
	 * project that does not yet hold these entries; a second run adds every chip path and name
	 * again and throws on the first repeated integration name. Returns silently when the project
	 * file does not exist.
	 */
	public void readProjectVariables() throws Exception{
		int i,j,k;
		/* Create DOM tree to hold xml data. */
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		File lcurFile = new File (this.workingPath + File.separator + this.name + ".xml");
		if(! lcurFile.exists()) return ;
		try
		{
			db = dbf.newDocumentBuilder();
		}
		catch(ParserConfigurationException pce)
		{
		   throw new Exception (pce.toString());
		}  
		Document doc = null;

		try
		{	
			// An IOException while reading is rethrown with a note that no project exists in the
			// folder.
			doc = db.parse(lcurFile.getCanonicalPath());
		}
		catch(DOMException dom)
		{
		   throw new Exception (dom.getMessage());
		}
		catch(IOException ioe)
		{
		   throw new Exception (ioe.toString()+" No project in this folder!");
		}       
		Element root = doc.getDocumentElement();
		NodeList nodes = null;
		 nodes = root.getElementsByTagName("createdTime");
		 // A field is set only when exactly one such element exists anywhere in the tree; zero or
		 // several leave it unchanged.
		 if(nodes.getLength() == 1){
			 Element e = (Element) nodes.item(0);
			 Text t = (Text) e.getFirstChild();
			 // An empty createdTime element falls back to the current time instead of failing to
			 // parse.
			 if(t == null){
				 this.createdDate = new Date();
			 }else{
				 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US);
				 this.createdDate = sdf.parse(t.getNodeValue());
			 }
		 }
		 nodes = root.getElementsByTagName("pedigreeFilePath");
		 if(nodes.getLength() == 1){
			 Element e = (Element) nodes.item(0);
			 Text t = (Text) e.getFirstChild();
			 if(t == null){
				 this.pedigreeFilePath = null;
			 }else{
				 this.pedigreeFilePath = t.getNodeValue();
			 }
		 }
		 
		// getElementsByTagName searches all descendants, so chipFile elements are found wherever
		// they sit under the root.
		nodes = root.getElementsByTagName("chipFile");
		for(i = 0; i < nodes.getLength(); i ++){
			Element typeFile = (Element) nodes.item(i);
			String type = typeFile.getAttribute("type");
			NodeList subNodes = typeFile.getElementsByTagName("path");
			if(subNodes.getLength() == 1){
				Element e = (Element) subNodes.item(0);
				Text t = (Text) e.getFirstChild();
			   	String fileName = t.getNodeValue();
			   	//Cut two brackets and use comma to form String array
			   	// from the String represented the String Collection  
			   	fileName = fileName.substring(1, fileName.length() - 1);
			   	// "[a.txt, b.txt]" becomes "a.txt, b.txt" once the brackets are cut, then the
			   	// parts "a.txt" and " b.txt", and trim removes the space before each is put under
			   	// the type.
			   	String[] fileNames = fileName.split(",");
			   	for(j = 0; j < fileNames.length; j ++){
			   		this.chipFilePathList.put(type, fileNames[j].trim());
			   	}
			}
		}
		nodes = root.getElementsByTagName("commonGenetFileSet");
		for(i = 0; i < nodes.getLength(); i ++){
			Element fileSet = (Element) nodes.item(i);
			String setName = fileSet.getAttribute("name");
			String pedigreeFileName = fileSet.getAttribute("pedigreeFileName");
			String mapFileName = fileSet.getAttribute("mapFileName");
			// A missing numeric attribute reads as an empty string, and Integer.parseInt then
			// throws a NumberFormatException, which ends the whole load.
			int strand = Integer.parseInt(fileSet.getAttribute("strand"));
			int chromIndex = Integer.parseInt(fileSet.getAttribute("chromIndex"));
			int rsIndex = Integer.parseInt(fileSet.getAttribute("rsIndex"));
			int posIndex = Integer.parseInt(fileSet.getAttribute("posIndex"));
			CommonGenetFileSet set = new CommonGenetFileSet(setName, 
					pedigreeFileName, 
					mapFileName, 
					strand, chromIndex, 
					rsIndex, 
					posIndex);
			String plinkBinaryGentypeFile = fileSet.getAttribute("plinkBinaryFileName");
			// An empty value means no binary file name was stored, so the set keeps its default.
			if(plinkBinaryGentypeFile != null && plinkBinaryGentypeFile.length() > 0){
				set.setPlinkBinaryFileName(plinkBinaryGentypeFile);
			}
			this.commonGenetFileSetList.add(set);
		}
		//read phenotype names
		nodes = root.getElementsByTagName("phenotypeNames");
		// Only the first phenotypeNames element is used; item(0) returns null when there is none,
		// which the inner check handles.
		if(nodes != null){
			Element fileSet = (Element) nodes.item(0);
			if(fileSet != null){
				String nameStr = fileSet.getAttribute("names");
				// String.split drops trailing empty strings, so "height,weight," yields two names,
				// not three.
				String[] names = nameStr.split(",");
				this.phenotypeNames.addAll(Arrays.asList(names));
			}
		}
		
		nodes = root.getElementsByTagName("integration");
		for(i = 0; i < nodes.getLength(); i ++){
			Element integration = (Element) nodes.item(i);
			String integrationName = integration.getAttribute("name");
			String freqPopulation = integration.getAttribute("freqPopulation");
			String resultPath = integration.getAttribute("resultPath");
			// Boolean.parseBoolean returns false for a missing, empty or non-"true" value, so
			// older files without these attributes load with both flags off.
			boolean hasHapMap = Boolean.parseBoolean(integration.getAttribute("hasHapMap"));
			boolean hapMapPhased = Boolean.parseBoolean(integration.getAttribute("hapMapPhased"));
			Integration newInteg = new Integration(integrationName, freqPopulation, resultPath);
			newInteg.setHapMapSet(hasHapMap);
			newInteg.setHapMapPhased(hapMapPhased);
			
			NodeList subNodes = integration.getElementsByTagName("chromResult");
			// Uses the same bracket-cutting and comma-splitting step as the chip paths, adding
			// each trimmed entry as a chromosome result.
			if(subNodes.getLength() == 1){
				Element e = (Element) subNodes.item(0);
				Text t = (Text) e.getFirstChild();
			   	String fileName = t.getNodeValue();
			   	//Cut two brackets and use comma to form String array
			   	// from the String represented the String Collection  
			   	fileName = fileName.substring(1, fileName.length() - 1);
			   	String[] fileNames = fileName.split(",");
			   	for(j = 0; j < fileNames.length; j ++){
			   		newInteg.addAChromResult(fileNames[j].trim());
			   	}
				
			}
			
			subNodes = integration.getElementsByTagName("hapIndivLabels");
			if(subNodes.getLength() == 1){
				Element e = (Element) subNodes.item(0);
				Text t = (Text) e.getFirstChild();
			   	String fileName = t.getNodeValue();
			   	//Cut two brackets and use comma to form String array
			   	// from the String represented the String Collection  
			   	fileName = fileName.substring(1, fileName.length() - 1);
			   	String[] fileNames = fileName.split(",");
			   	for(j = 0; j < fileNames.length; j ++){
			   		newInteg.addHapIndivLabel(fileNames[j].trim());
			   	}
			}
			subNodes = integration.getElementsByTagName("physicalRegionMap");
			// Only the first physicalRegionMap is read. Each chromosome's regions text is split on
			// single spaces and every part is parsed as a long.
			if(subNodes != null && subNodes.getLength() > 0){
				Element physiMap = (Element) subNodes.item(0);
				subNodes = physiMap.getElementsByTagName("chromosome");
				for(k = 0; k < subNodes.getLength(); k ++){
					Element chromosome = (Element) subNodes.item(k);
					String chromosomeName = chromosome.getAttribute("name");
					NodeList tmpSubNodes = chromosome.getElementsByTagName("regions");
					if(tmpSubNodes.getLength() == 1){
						Element e = (Element) tmpSubNodes.item(0);
						Text t = (Text) e.getFirstChild();
					    String regionNames = t.getNodeValue();
					    // "100 250 " splits into "100" and "250", because trailing empty strings
					    // are dropped. Two spaces in a row would give an empty part that
					    // Long.parseLong rejects.
					    String[] regs = regionNames.split(" ");
					    long[] longRegs = new long[regs.length];
					    for(j = 0; j < regs.length; j ++){
					    	longRegs[j] = Long.parseLong(regs[j]);
					    }
					    newInteg.addPhysicalRegionMap(chromosomeName, longRegs);
					}
				}
			}
			// Goes through the duplicate-name check, so a file with two integrations of the same
			// name stops the load partway, after the earlier entries have been added.
			this.addAIntegration(newInteg);
		}
	}
	
}

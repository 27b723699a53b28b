/*
 * Describes one named integration: result path, frequency population, physical and genetic region
 * maps, per-chromosome result lines, and HapMap flags with a sorted set of individual labels. The
 * constructor creates every collection empty. clone copies each collection and array so the copy
 * can be edited without changing the original. updateChromResult keeps one "chrom SNP#n" line per
 * chromosome.
 */
package org.cyletix.igg3.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class Integration implements Cloneable{
	private String name;
	/**
	 * Region arrays keyed by string; clone copies each array rather than sharing it.
	 */
	@SuppressWarnings("unchecked")
	private Map<String,long[]> physicalRegionMap;
	private String freqPopulation;
	private String resultPath;
	private List<String> chromResult;
	@SuppressWarnings("unchecked")
	private Map<String,double[]> genetRegionMap;
	/**
	 * Both HapMap flags start false in the constructor.
	 */
	private boolean hapMapSet;
	private boolean hapMapPhased;
	private TreeSet<String> hapIndivLabels;
	
	public boolean isHapMapPhased() {
		return hapMapPhased;
	}
	public void setHapMapPhased(boolean hapMapPhased) {
		this.hapMapPhased = hapMapPhased;
	}
	public TreeSet<String> getHapIndivLabels() {
		return hapIndivLabels;
	}
	public void setHapIndivLabels(TreeSet<String> hapLabels) {
		this.hapIndivLabels = hapLabels;
	}
	/**
	 * Labels are kept sorted, and each label is stored once.
	 */
	public void addHapIndivLabel(String indiv){
		if(!hapIndivLabels.contains(indiv)){
			hapIndivLabels.add(indiv);
		}
	}
	public boolean isHapMapSet() {
		return hapMapSet;
	}
	public void setHapMapSet(boolean hapMapSet) {
		this.hapMapSet = hapMapSet;
	}
	@Override
	public Object clone() throws CloneNotSupportedException {
		Integration o=null;
		// super.clone copies only field references, so every collection below is rebuilt;
		// otherwise the copy and the original would share maps and lists. The name, population and
		// path strings stay shared, and a String cannot change.
		o=(Integration)super.clone();
		
		o.physicalRegionMap = new HashMap<String ,long[]>();
		Iterator iter=physicalRegionMap.keySet().iterator();
		String temp;
		long[] tmpLong;
		long[] newLong;
		while(iter.hasNext()){
			temp=(String) iter.next();
			tmpLong=physicalRegionMap.get(temp);
			// The array is copied rather than shared, so changing a region value in the copy
			// leaves the original unchanged.
			newLong=Arrays.copyOf(tmpLong, tmpLong.length);
			o.physicalRegionMap.put(temp, newLong);
		}
		
		o.genetRegionMap= new HashMap<String ,double[]>();
		iter=genetRegionMap.keySet().iterator();
		double[] tmpDouble;
		double[] newDouble;
		while(iter.hasNext()){
			temp=(String) iter.next();
			tmpDouble=genetRegionMap.get(temp);
			newDouble=Arrays.copyOf(tmpDouble, tmpDouble.length);
			o.genetRegionMap.put(temp, newDouble);
		}
		
		o.chromResult=new ArrayList<String>();
		o.chromResult.addAll(chromResult);
		
		o.hapIndivLabels= new TreeSet<String>();
		o.hapIndivLabels.addAll(hapIndivLabels);
		
		return o;
		
	}
	public Map<String, double[]> getGenetRegionMap() {
		return genetRegionMap;
	}
	public String toString(){
		return name;
	}
	/**
	 * Stores the given map itself, not a copy.
	 */
	public void setGenetRegionMap(HashMap<String, double[]> genetRegionMap) {
		this.genetRegionMap = genetRegionMap;
	}
	public List<String> getChromResult() {
		return chromResult;
	}
	public void setChromResult(List<String> chromReslut) {
		this.chromResult = chromReslut;
	}
	/**
	 * Appends without looking for an existing line for that chromosome; updateChromResult replaces
	 * an existing line instead.
	 */
	public void addAChromResult(String chrom){
		chromResult.add(chrom);
	}
	/**
	 * Compares chrom with the first whitespace-separated token of each line, replaces the first
	 * match and otherwise appends. Example: with lines "1 SNP#10" and "2 SNP#5",
	 * updateChromResult("2", 8) turns the second line into "2 SNP#8", while updateChromResult("X",
	 * 3) adds "X SNP#3".
	 */
	public void updateChromResult(String chrom, int num){
		boolean hasGot=false;
		String token;
		for(int i=0; i<chromResult.size(); i++){
			// With its default delimiters, StringTokenizer splits on space, tab, newline, carriage
			// return and form feed.
			StringTokenizer tokenizer=new StringTokenizer(chromResult.get(i));
			token=tokenizer.nextToken();
			if(token.equals(chrom)){
				chromResult.set(i, chrom+" SNP#"+num);
				hasGot=true;
				break;
			}
		}
		if(!hasGot){
			chromResult.add(chrom+" SNP#"+num);
		}
		
	}
	public String getResultPath() {
		return resultPath;
	}
	public void setResultPath(String resutltPath) {
		this.resultPath = resutltPath;
	}
	public Integration(String name, String freqPopulation, String resutltPath){
		this.name=name;
		this.freqPopulation=freqPopulation;
		this.resultPath=resutltPath;
		physicalRegionMap=new HashMap<String ,long[]>();
		genetRegionMap=new HashMap<String ,double[]>();
		chromResult=new ArrayList<String>();
		hapMapSet=false;
		hapIndivLabels=new TreeSet<String>();
		hapMapPhased=false;
	}
	/**
	 * A repeated key replaces the earlier array.
	 */
	public void addPhysicalRegionMap(String key, long[] values){
		physicalRegionMap.put(key, values);

	}
	public void addGenetRegionMap(String key, double[] values){
		genetRegionMap.put(key, values);
	}
	public Map<String ,long[]> getPhysicalRegionMap() {
		return physicalRegionMap;
	}
	public void setPhysicalRegionMap(HashMap<String ,long[]> regionList) {
		this.physicalRegionMap = regionList;
	}
	public String getFreqPopulation() {
		return freqPopulation;
	}
	public void setFreqPopulation(String freqPopulation) {
		this.freqPopulation = freqPopulation;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	

}

package org.cyletix.igg3.entity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SNPs and genotypes of one chromosome. A result is stored in a folder as "<chrom>.snp" (the SNP
 * list and the number of genotype blocks) and "<chrom>.gty<i>" (the subjects of block i). A buffer
 * is one file "<chrom>.snp.buf<N>" holding the list and the genotypes, like the legacy
 * "<chrom>.obj". A missing file reads as empty.
 */
public class ChromSNPGtySet {
	private String chromName;
	private List<AnnotSNP> snpInfoList = new ArrayList<AnnotSNP>();
	private Map<String, StatusGtySet> indiviGty = new HashMap<String, StatusGtySet>();
	private int gtyBlockNum;
	private int nextGtyBlock;

	public void setChromName(String chromName) {
		this.chromName = chromName;
	}
	public List<AnnotSNP> getSnpInfoList() {
		return snpInfoList;
	}
	public void setSnpInfoList(List<AnnotSNP> snpInfoList) {
		this.snpInfoList = snpInfoList;
	}
	public Map<String, StatusGtySet> getIndiviGty() {
		return indiviGty;
	}
	public void setIndiviGty(Map<String, StatusGtySet> indiviGty) {
		this.indiviGty = indiviGty;
	}

	/**
	 * Saves the SNP list and the subjects split into gtyBlockNum blocks, then clears both.
	 */
	public void saveAllObjectsAndClear(String dir, int gtyBlockNum) throws Exception {
		// Must be set before saveChromSNPInforAndClear writes it into the .snp file. It must be
		// positive, since it divides below.
		this.gtyBlockNum = gtyBlockNum;
		saveChromSNPInforAndClear(dir);
		List<String> subjects = new ArrayList<String>(indiviGty.keySet());
		// Rounded-up block size; for example 10 subjects in 4 blocks gives 3,3,3,1, and 9 subjects
		// gives 3,3,3,0.
		int blockSize = (subjects.size() + gtyBlockNum - 1) / gtyBlockNum;
		for (int i = 0; i < gtyBlockNum; i++) {
			Map<String, StatusGtySet> block = new HashMap<String, StatusGtySet>();
			for (int j = i * blockSize; j < Math.min((i + 1) * blockSize, subjects.size()); j++) {
				block.put(subjects.get(j), indiviGty.get(subjects.get(j)));
			}
			// Every block is written, even an empty one, so the reader finds gtyBlockNum files.
			// Block membership follows HashMap order and can differ between saves.
			writeObjects(dir, ".gty" + i, block);
		}
		indiviGty.clear();
	}

	/**
	 * Reads a saved result with all blocks merged. A file path (legacy "<chrom>.obj") is read as
	 * one buffer, and the chromosome takes its name from the file.
	 */
	public void readAllObjects(String dir) throws Exception {
		File file = new File(dir);
		if (file.isFile()) {
			// The name is the file name up to its last dot; for example "5.obj" gives "5".
			chromName = file.getName().substring(0, file.getName().lastIndexOf('.'));
			readListAndMap(file);
			return;
		}
		readChromSNPInfo(dir);
		Map<String, StatusGtySet> allGty = new HashMap<String, StatusGtySet>();
		// Each block replaces indiviGty, so the blocks are collected into allGty.
		while (hasMoreGtyBlock()) {
			readNextGtyBlock(dir);
			allGty.putAll(indiviGty);
		}
		indiviGty = allGty;
	}

	public void saveAllBufObjectsAndClear(String dir, int n) throws Exception {
		// Holds the list and then the map, the order readListAndMap expects.
		writeObjects(dir, ".snp.buf" + n, snpInfoList, indiviGty);
		snpInfoList.clear();
		indiviGty.clear();
	}

	public void readAllBufObjectsAndDelete(String dir, int n) throws Exception {
		File file = new File(dir + File.separator + chromName + ".snp.buf" + n);
		readListAndMap(file);
		// Deleted after reading, so reading the same buffer again gives empty data.
		file.delete();
	}

	/**
	 * Reads the SNP list and the block count, and restarts block-wise reading at block 0. An absent
	 * chromosome reads as an empty list with one (empty) block.
	 */
	@SuppressWarnings("unchecked")
	public void readChromSNPInfo(String dir) throws Exception {
		Object[] objs = readObjects(new File(dir + File.separator + chromName + ".snp"), 2);
		snpInfoList = objs == null ? new ArrayList<AnnotSNP>() : (List<AnnotSNP>) objs[0];
		// An absent chromosome counts as one block, so block-wise reading runs once and reads the
		// missing block 0 as empty.
		gtyBlockNum = objs == null ? 1 : (Integer) objs[1];
		nextGtyBlock = 0;
	}

	@SuppressWarnings("unchecked")
	public void readNextGtyBlock(String dir) throws Exception {
		Object[] objs = readObjects(new File(dir + File.separator + chromName + ".gty" + nextGtyBlock), 1);
		indiviGty = objs == null ? new HashMap<String, StatusGtySet>() : (Map<String, StatusGtySet>) objs[0];
		nextGtyBlock++;
	}

	public boolean hasMoreGtyBlock() {
		return nextGtyBlock < gtyBlockNum;
	}

	/**
	 * Saves the SNP list with the current block count, then clears the list.
	 */
	public void saveChromSNPInforAndClear(String dir) throws Exception {
		writeObjects(dir, ".snp", snpInfoList, gtyBlockNum);
		snpInfoList.clear();
	}

	/**
	 * Saves the genotypes as the block last read.
	 */
	public void saveGtyBlock(String dir) throws Exception {
		// Only valid after readNextGtyBlock, and it overwrites the block read last.
		writeObjects(dir, ".gty" + (nextGtyBlock - 1), indiviGty);
	}

	@SuppressWarnings("unchecked")
	private void readListAndMap(File file) throws Exception {
		Object[] objs = readObjects(file, 2);
		snpInfoList = objs == null ? new ArrayList<AnnotSNP>() : (List<AnnotSNP>) objs[0];
		indiviGty = objs == null ? new HashMap<String, StatusGtySet>() : (Map<String, StatusGtySet>) objs[1];
	}

	private void writeObjects(String dir, String suffix, Object... objs) throws Exception {
		// Overwrites any existing file of the same name.
		ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(dir + File.separator + chromName + suffix)));
		for (Object obj : objs) {
			out.writeObject(obj);
		}
		out.close();
	}

	/**
	 * Returns the first n objects of the file, or null if it does not exist.
	 */
	private static Object[] readObjects(File file, int n) throws Exception {
		// Only a missing file gives null. A truncated or foreign file makes readObject throw.
		if (!file.exists()) {
			return null;
		}
		ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
		Object[] objs = new Object[n];
		for (int i = 0; i < n; i++) {
			objs[i] = in.readObject();
		}
		in.close();
		return objs;
	}
}

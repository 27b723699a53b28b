/*
 * Reads one chip's genotype file and records its calls as bits in per-probe vectors held in the
 * maps passed in. The task appends the file's chip label to indiviChipLabelList and uses that
 * label's index as its bit column. For each probe line it finds or creates a StatusGtySet in
 * indiviGtyList and sets that column in the existence, paternal and maternal BitVectors. Progress,
 * unexpected calls and failures go to the main view's status line and the info log.
 */
package org.cyletix.igg3.controller;

import cern.colt.bitvector.BitVector;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.cyletix.igg3.Constants;
import org.cyletix.igg3.GlobalVariables;
import org.cyletix.igg3.entity.StatusGtySet;
import org.cyletix.util.thread.Task;

public class ReadChipGenotypesTask implements Task, Constants {
	/**
	 * Counts constructed tasks; each instance copies the value before the constructor increments
	 * it, so the first task is numbered 0 and the second 1.
	 */
	private static int count = 0;
	private int num = count;
	private List<String> indiviChipLabelList;
	public Map<String, StatusGtySet> indiviGtyList;
	/**
	 * Bit capacity of each new vector; every label index used as a column must stay below it,
	 * because putQuick does not check the index.
	 */
	private int maxGtyNum;
	private String localFileAddress;

	public ReadChipGenotypesTask(List<String> indiviChipLabelList,
			Map<String, StatusGtySet> indiviGtyList, int maxGtyNum,
			String localFileAddress) {
		count++;
		this.indiviChipLabelList = indiviChipLabelList;
		this.indiviGtyList = indiviGtyList;
		this.maxGtyNum = maxGtyNum;
		this.localFileAddress = localFileAddress;
	}

	/**
	 * Any exception ends reading; it is posted and logged in place of "done".
	 */
	@Override
	public void execute() {
		GlobalVariables.mainView.setBriefRunningInfor("[Task " + num + "] start...");
		try {
			readAffyGenotypesInFile();
		} catch (Exception ie) {
			String failInfo = "[Task " + num + "] failed: " + ie.toString();
			GlobalVariables.mainView.setBriefRunningInfor(failInfo);
			GlobalVariables.addInforLog(failInfo);
			return;
		}
		GlobalVariables.mainView.setBriefRunningInfor("[Task " + num + "] done.");
	}

	private void readAffyGenotypesInFile() throws Exception {
		String line = null;
		StringTokenizer tokenizer = null;
		String delmilit = "\t ,";
		String startLabel1 = "SNP_";
		String startLabel2 = "AX-";

		BufferedReader br = new BufferedReader(new FileReader(
				localFileAddress), 1024 * 1024 * 10);

		try {
			// the first line is the chip/individual id
			if ((line = br.readLine()) != null)
				line = line.split(":")[1].trim(); // to remove extral strings
			// The label is the text after the first colon, e.g. "Chip: S01" gives "S01". An empty
			// label is rejected, and a first line without a colon throws
			// ArrayIndexOutOfBoundsException, which execute reports as a failure.
			if (line.length() == 0)
				throw new Exception("Cannot read chip label in chip file, "
						+ localFileAddress);
			indiviChipLabelList.add(line);
			// Column for this file in every probe's vectors, equal to the label's position in
			// indiviChipLabelList.
			int gtyP = indiviChipLabelList.size() - 1;

			// drop useless lines
			while (((line = br.readLine()) != null)
					&& (!line.trim().startsWith(startLabel1))
					&& (!line.trim().startsWith(startLabel2))) {
			}
			// After the skip loop, line holds the first line starting with "SNP_" or "AX-", and
			// the do-while handles it before reading further.
			StringBuilder tmpBuffer = new StringBuilder();

			// process the current line
			do {
				// In a do-while, continue jumps to the loop condition, so the next line is still
				// read.
				if (line.trim().length() == 0)
					continue;
				tokenizer = new StringTokenizer(line, delmilit);

				tmpBuffer.delete(0, tmpBuffer.length());
				tmpBuffer.append(tokenizer.nextToken().trim());
				String probID = tmpBuffer.toString();
				// A probe's vectors are created by the first file that lists it and reused when
				// the same map reaches later tasks, so a probe missing from one file keeps that
				// file's existence bit clear.
				StatusGtySet gty = indiviGtyList.get(probID);
				if (gty == null) {
					gty = new StatusGtySet();
					gty.paternalChrom = new BitVector(maxGtyNum);
					gty.maternalChrom = new BitVector(maxGtyNum);
					gty.existence = new BitVector(maxGtyNum);
					indiviGtyList.put(probID, gty);
				}

				tmpBuffer.delete(0, tmpBuffer.length());
				tmpBuffer.append(tokenizer.nextToken().trim());
				String sigGty = tmpBuffer.toString();

				// Calls that are not exactly two characters long are skipped without logging,
				// which leaves existence clear.
				if (sigGty.length() != 2)
					continue;

				// The first character sets existence, plus the paternal bit for 'B'; the second
				// character sets only the maternal bit for 'B'. E.g. "AB" gives existence 1,
				// paternal 0, maternal 1, and "BB" gives 1, 1, 1. Any other first character, such
				// as '-', is logged and leaves existence clear.
				switch (sigGty.charAt(0)) {
				case 'A':
					gty.existence.putQuick(gtyP, true);
					break;

				case 'B':
					gty.existence.putQuick(gtyP, true);
					gty.paternalChrom.putQuick(gtyP, true);
					break;

				default:
					String unexpectInfo = "Unexpected genotype " + sigGty + " in "
							+ localFileAddress + " for " + probID;
					GlobalVariables.mainView.setBriefRunningInfor(unexpectInfo);
					GlobalVariables.addInforLog(unexpectInfo);
				}

				switch (sigGty.charAt(1)) {
				case 'A':
					break;

				case 'B':
					gty.maternalChrom.putQuick(gtyP, true);
					break;

				default:
					String unexpectInfo = "Unexpected genotype " + sigGty + " in "
							+ localFileAddress + " for " + probID;
					GlobalVariables.mainView.setBriefRunningInfor(unexpectInfo);
					GlobalVariables.addInforLog(unexpectInfo);
				}
			} while (((line = br.readLine()) != null));
		} finally {
			br.close();
		}
		String runningInfo = localFileAddress + " encoded!";
		GlobalVariables.mainView.setBriefRunningInfor(runningInfo, true);
		GlobalVariables.addInforLog(runningInfo);
	}

	/**
	 * Parses the same file format as readAffyGenotypesInFile, with the same steps and bit
	 * encoding.
	 */
	private void readAffyGenotypesInFileBySubject() throws Exception {
		String line = null;
		StringTokenizer tokenizer = null;
		String delmilit = "\t ,";
		String startLabel1 = "SNP_";
		String startLabel2 = "AX-";

		BufferedReader br = new BufferedReader(new FileReader(
				localFileAddress), 1024 * 1024 * 10);

		try {
			// the first line is the chip/individual id
			if ((line = br.readLine()) != null)
				line = line.split(":")[1].trim(); // to remove extral strings
			if (line.length() == 0)
				throw new Exception("Cannot read chip label in chip file, "
						+ localFileAddress);
			indiviChipLabelList.add(line);
			int gtyP = indiviChipLabelList.size() - 1;

			// drop useless lines
			while (((line = br.readLine()) != null)
					&& (!line.trim().startsWith(startLabel1))
					&& (!line.trim().startsWith(startLabel2))) {
			}
			StringBuilder tmpBuffer = new StringBuilder();

			// process the current line
			do {
				if (line.trim().length() == 0)
					continue;
				tokenizer = new StringTokenizer(line, delmilit);

				tmpBuffer.delete(0, tmpBuffer.length());
				tmpBuffer.append(tokenizer.nextToken().trim());
				String probID = tmpBuffer.toString();
				StatusGtySet gty = indiviGtyList.get(probID);
				if (gty == null) {
					gty = new StatusGtySet();
					gty.paternalChrom = new BitVector(maxGtyNum);
					gty.maternalChrom = new BitVector(maxGtyNum);
					gty.existence = new BitVector(maxGtyNum);
					indiviGtyList.put(probID, gty);
				}

				tmpBuffer.delete(0, tmpBuffer.length());
				tmpBuffer.append(tokenizer.nextToken().trim());
				String sigGty = tmpBuffer.toString();

				if (sigGty.length() != 2)
					continue;

				switch (sigGty.charAt(0)) {
				case 'A':
					gty.existence.putQuick(gtyP, true);
					break;

				case 'B':
					gty.existence.putQuick(gtyP, true);
					gty.paternalChrom.putQuick(gtyP, true);
					break;

				default:
					String unexpectInfo = "Unexpected genotype " + sigGty + " in "
							+ localFileAddress + " for " + probID;
					GlobalVariables.mainView.setBriefRunningInfor(unexpectInfo);
					GlobalVariables.addInforLog(unexpectInfo);
				}

				switch (sigGty.charAt(1)) {
				case 'A':
					break;

				case 'B':
					gty.maternalChrom.putQuick(gtyP, true);
					break;

				default:
					String unexpectInfo = "Unexpected genotype " + sigGty + " in "
							+ localFileAddress + " for " + probID;
					GlobalVariables.mainView.setBriefRunningInfor(unexpectInfo);
					GlobalVariables.addInforLog(unexpectInfo);
				}
			} while (((line = br.readLine()) != null));
		} finally {
			br.close();
		}
		String runningInfo = localFileAddress + " encoded!";
		GlobalVariables.mainView.setBriefRunningInfor(runningInfo, true);
		GlobalVariables.addInforLog(runningInfo);
	}
}

/*
 * Checks how ChromSNPGtySet stores one chromosome's SNP list and subject genotypes: saving in
 * genotype blocks and reading them back whole or block by block, rewriting block-wise with an
 * added subject, buffer files that are deleted when read, a legacy single-file form split into
 * blocks, and an absent chromosome reading as empty. A last test checks that MergedRsIDSet gathers
 * chained rs merges under the final ID.
 */
package org.cyletix.igg3.entity;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cern.colt.bitvector.BitVector;

public class ChromSNPGtySetTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Two SNPs rs1 and rs2; each subject S0, S1, ... has rs1 missing and rs2 present with a B
	 * paternal and an A maternal allele.
	 */
	private static ChromSNPGtySet chrom1(int subjects) {
		ChromSNPGtySet set = new ChromSNPGtySet();
		set.setChromName("1");
		List<AnnotSNP> snps = new ArrayList<AnnotSNP>();
		snps.add(new AnnotSNP("rs1", 1, 100, 0.0, 'A', 'G'));
		snps.add(new AnnotSNP("rs2", 1, 200, 0.0, 'C', 'T'));
		Map<String, StatusGtySet> gty = new HashMap<String, StatusGtySet>();
		for (int i = 0; i < subjects; i++) {
			StatusGtySet g = new StatusGtySet();
			g.paternalChrom = new BitVector(2);
			g.maternalChrom = new BitVector(2);
			g.existence = new BitVector(2);
			g.existence.set(1);
			g.paternalChrom.set(1);
			gty.put("S" + i, g);
		}
		set.setSnpInfoList(snps);
		set.setIndiviGty(gty);
		return set;
	}

	@Test
	public void blocksReadWholeAndBlockwiseAndRewrite() throws Exception {
		String oldDir = tmp.newFolder("old").getPath(), newDir = tmp.newFolder("new").getPath();
		ChromSNPGtySet set = chrom1(5);
		// The 4 is the block count: the rewrite below reads exactly 4 blocks, and the legacy test
		// finds block file 1.gty3.
		set.saveAllObjectsAndClear(oldDir, 4);
		assertTrue(set.getSnpInfoList().isEmpty() && set.getIndiviGty().isEmpty());

		set.readAllObjects(oldDir);
		assertEquals("rs2", set.getSnpInfoList().get(1).getRSID());
		assertEquals(5, set.getIndiviGty().size());
		assertTrue(set.getIndiviGty().get("S3").paternalChrom.get(1));

		// block-wise rewrite as the HapMap integration does: new subjects go into block 0
		set.readChromSNPInfo(oldDir);
		set.readNextGtyBlock(oldDir);
		set.getIndiviGty().put("H", chrom1(1).getIndiviGty().get("S0"));
		set.saveChromSNPInforAndClear(newDir);
		set.saveGtyBlock(newDir);
		int blocks = 1;
		// Blocks 1 to 3 are copied one at a time, so blocks ends at 4 and the copy has 5 + 1 = 6
		// subjects.
		while (set.hasMoreGtyBlock()) {
			set.readNextGtyBlock(oldDir);
			set.saveGtyBlock(newDir);
			set.setIndiviGty(null);
			blocks++;
		}
		assertEquals(4, blocks);
		ChromSNPGtySet copy = new ChromSNPGtySet();
		copy.setChromName("1");
		copy.readAllObjects(newDir);
		assertEquals(2, copy.getSnpInfoList().size());
		assertEquals(6, copy.getIndiviGty().size());
	}

	@Test
	public void buffersLegacyObjAndAbsentChromosome() throws Exception {
		File dir = tmp.getRoot();
		// The buffer index 2 appears in the file name 1.snp.buf2, and reading must use the same
		// index.
		chrom1(3).saveAllBufObjectsAndClear(dir.getPath(), 2);
		File buf = new File(dir, "1.snp.buf2");
		assertTrue(buf.exists());
		ChromSNPGtySet set = new ChromSNPGtySet();
		set.setChromName("1");
		set.readAllBufObjectsAndDelete(dir.getPath(), 2);
		assertEquals(2, set.getSnpInfoList().size());
		assertEquals(3, set.getIndiviGty().size());
		assertFalse(buf.exists());
		// Index 3 has no buffer files, which reads as an empty SNP list and an empty genotype map
		// rather than an error.
		set.readAllBufObjectsAndDelete(dir.getPath(), 3);
		assertTrue(set.getSnpInfoList().isEmpty() && set.getIndiviGty().isEmpty());

		// legacy <chrom>.obj is read from its path and split into blocks
		chrom1(3).saveAllBufObjectsAndClear(dir.getPath(), 0);
		File obj = new File(dir, "1.obj");
		// Renaming buffer 0 to 1.obj gives a file in the legacy form, which readAllObjects is
		// given by its full path instead of a folder.
		assertTrue(new File(dir, "1.snp.buf0").renameTo(obj));
		set = new ChromSNPGtySet();
		set.readAllObjects(obj.getPath());
		set.saveAllObjectsAndClear(dir.getPath() + File.separator, 4);
		assertTrue(new File(dir, "1.gty3").exists());

		set.setChromName("X");
		// No files of chromosome X exist in dir, so both collections come back empty.
		set.readAllObjects(dir.getPath());
		assertTrue(set.getSnpInfoList().isEmpty() && set.getIndiviGty().isEmpty());
	}

	@Test
	public void mergedRsIDsKeepTheOldIDsAlreadyUnderTheNewID() throws Exception {
		// rs1 -> rs2, rs5 -> rs3, then rs2 -> rs3: rs3 gathers all three old IDs
		File table = tmp.newFile("merge.txt");
		// Each line holds an old and a new number without the "rs" prefix.
		Files.write(table.toPath(), "1 2\n5 3\n2 3\n".getBytes());
		MergedRsIDSet merged = new MergedRsIDSet();
		merged.readRSIDfromTable(table.getPath(), new TreeSet<String>(Arrays.asList("rs1", "rs5")));
		// rs2 is among the old IDs although only rs1 and rs5 were given, because rs1 had been
		// mapped to rs2 before rs2 moved to rs3.
		assertEquals(new TreeSet<String>(Arrays.asList("rs1", "rs2", "rs5")), merged.rsMergeMap.get("rs3"));
		assertEquals(1, merged.rsMergeMap.size());
	}
}

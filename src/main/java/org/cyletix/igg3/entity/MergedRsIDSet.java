/*
 * Builds and stores a map from each newer rs ID to the sorted set of older rs IDs merged into it.
 * readRSIDfromTable reads old/new ID pairs from a text table, keeps only pairs whose old ID is a
 * wanted SNP or already a merge target, and folds chains of merges onto the newest ID.
 * saveRsMergeMapAndClean serializes the map and then empties it, and readRsMergeMap replaces it
 * with a serialized copy when the file exists.
 */
package org.cyletix.igg3.entity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class MergedRsIDSet {
    public MergedRsIDSet(){}

    /**
     * Keys are newer IDs and values the older IDs folded into them; a key is removed once a later
     * line merges it further.
     */
    public Map<String, TreeSet<String>> rsMergeMap = new HashMap<>();

    /**
     * To process the Merged RSIDs.
     * Also read them from file and add to rsMergeMap
     *
     * @throws Exception if failed
     */
    public void readRSIDfromTable(String flatPathRead, TreeSet<String> snpList) throws Exception {


        BufferedReader br = null;
        // extract SNPs in file
        br = new BufferedReader(new FileReader(flatPathRead), 10*1024*1024);
        try {
            String line;
            String strOldID;
            String strNewID;
            TreeSet<String> oldIDList;
            while ((line = br.readLine()) != null) {
                StringTokenizer tokenizer = new StringTokenizer(line);
                // Each line needs at least two whitespace-separated fields, old then new numeric
                // ID; fewer throws NoSuchElementException and extra fields are ignored. Both get
                // the "rs" prefix before the snpList lookup.
                strOldID = "rs" + tokenizer.nextToken().trim();
                strNewID = "rs" + tokenizer.nextToken().trim();

                // Removing first takes an old ID that was itself a merge target out as a key, so
                // its set moves on to the new ID. Example: with rs1 in snpList, line "1 2" gives
                // {rs2:[rs1]}, and a later "2 3" yields {rs3:[rs1, rs2]}. If "2 3" came first and
                // rs2 were not in snpList, no chain would form.
                oldIDList = rsMergeMap.remove(strOldID);
                if (snpList.contains(strOldID) || oldIDList != null) {
                    // check new id again
                    if (oldIDList == null) {
                        // Several old IDs merged into the same new ID share one set.
                        oldIDList = rsMergeMap.get(strNewID);
                        if (oldIDList == null) {
                            oldIDList = new TreeSet<>();
                            oldIDList.add(strOldID);
                            rsMergeMap.put(strNewID, oldIDList);
                        } else {
                            oldIDList.add(strOldID);
                        }
                    } else {
                        System.out.println("Over Merged: ");
                        oldIDList.add(strOldID);
                        // put replaces any set already stored under strNewID, so that set's old IDs
                        // are added back.
                        TreeSet<String> newIDList = rsMergeMap.put(strNewID, oldIDList);
                        if (newIDList != null) {
                            oldIDList.addAll(newIDList);
                        }
                    }
                }
            }
        } finally {
            br.close();
        }
        // The count is of keys, that is newer IDs, not of old IDs recorded.
        System.out.println("There are " + rsMergeMap.size() + " SNP RSIDs");
    }

    /**
     * Once saved, the in-memory map is empty and holds data again only after readRsMergeMap or
     * another read of the table.
     */
    public void saveRsMergeMapAndClean(String savePath) throws Exception {
        FileOutputStream objFOut = new FileOutputStream(savePath);
        try {
            BufferedOutputStream objOBfs = new BufferedOutputStream(objFOut);
            ObjectOutputStream localObjOut = new ObjectOutputStream(objOBfs);

            localObjOut.writeObject(rsMergeMap);
            localObjOut.flush();
            localObjOut.close();
            objOBfs.flush();
            objOBfs.close();
        } finally {
            objFOut.close();
        }
        rsMergeMap.clear();
    }

    public void readRsMergeMap(String readPath) throws Exception {
            File file = new File(readPath);
            // A missing file is not an error; the current map is kept as is.
            if (!file.exists())
                return;

        FileInputStream objFIn = new FileInputStream(readPath);
        try {
            BufferedInputStream objIBfs = new BufferedInputStream(objFIn);
            ObjectInputStream localObjIn = new ObjectInputStream(objIBfs);
            // Replaces the map reference rather than merging, so entries already read are
            // discarded.
            rsMergeMap = (Map<String, TreeSet<String>>)localObjIn.readObject();
            localObjIn.close();
            objIBfs.close();
        } finally {
            objFIn.close();
        }
    }
}

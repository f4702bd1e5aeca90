/*
 * Keeps the five best scores and the player's details in record 1 of the "scores" store. The
 * constructor loads them once, and save merges the current game score into the ranking and then
 * rewrites the whole record, so the array in memory and the stored record match after each save.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The five best scores, best first, and the player's details ("name::email::country::"), kept
 * in one record of a RecordStore.
 */
public class ScoreStore {

    TaxiRace midlet;
    int[] topScores = new int[5];
    String userRecord;

    ScoreStore(TaxiRace midlet) {
        this.midlet = midlet;
        try {
            // Passing true creates the store when it is absent, so a first run finds no records
            // and keeps five zero scores and a null userRecord.
            RecordStore rs = RecordStore.openRecordStore("scores", true);
            if (rs.getNumRecords() > 0) {
                // Reads in the same order save writes: five ints, a flag, then the UTF string only
                // when the flag is true. In a new store, the first added record gets ID 1.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                for (int i = 0; i < 5; i++) {
                    topScores[i] = in.readInt();
                }
                if (in.readBoolean()) {
                    userRecord = in.readUTF();
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void save() {
        // The game's score takes its place among the five when it beats the lowest, and the
        // lowest drops out.
        int score = midlet.gameCanvas.score;
        // With {500, 400, 300, 200, 100} and 250: 200 moves to slot 4, 300 stops the shift, and
        // 250 lands in slot 3. A score equal to the lowest is not ranked, and a tie with a higher
        // score goes below it.
        if (score > topScores[4]) {
            int i = 4;
            while (i > 0 && topScores[i - 1] < score) {
                topScores[i] = topScores[i - 1];
                i--;
            }
            topScores[i] = score;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < 5; i++) {
                out.writeInt(topScores[i]);
            }
            out.writeBoolean(userRecord != null);
            if (userRecord != null) {
                out.writeUTF(userRecord);
            }
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("scores", true);
            // The record is overwritten when it exists and added otherwise, so the store always
            // holds one record.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

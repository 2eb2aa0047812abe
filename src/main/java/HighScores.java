import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The five best scores, best first, kept in the phone's record store.
 */
public class HighScores {
    private static final String STORE = "highscores";

    public String[] names = {"", "", "", "", ""};
    public int[] scores = new int[5];

    public HighScores() {
        DataInputStream in = GameStore.read(STORE);
        if (in != null) {
            try {
                for (int index = 0; index < scores.length; index++) {
                    names[index] = in.readUTF();
                    scores[index] = in.readInt();
                }
            } catch (IOException e) {}
        }
    }

    /**
     * True when score is higher than the lowest score in the table.
     */
    public boolean qualifies(int score) {
        return score > scores[scores.length - 1];
    }

    /**
     * Puts the entry in its place by score, drops the lowest and stores the table.
     */
    public void add(int score, String name) {
        int place = scores.length - 1;
        if (score <= scores[place]) {
            return;
        }
        while (place > 0 && scores[place - 1] < score) {
            names[place] = names[place - 1];
            scores[place] = scores[place - 1];
            place--;
        }
        names[place] = name;
        scores[place] = score;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int index = 0; index < scores.length; index++) {
                out.writeUTF(names[index]);
                out.writeInt(scores[index]);
            }
            GameStore.write(STORE, bytes.toByteArray());
        } catch (IOException e) {}
    }
}

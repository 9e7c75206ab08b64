/**
 * Holds one scenario frame: ids, a kind, and per-text arrays sized when built, with two flags per
 * text and with bodies only when the kind is not 'I'.
 */
public final class ScenarioFrame {
    public int id;
    public char imageId;
    public char kind;
    public int count;
    public int[] flags;
    public int[] targets;
    public int[][][] labels;
    public int[][][] bodies;

    public ScenarioFrame(int id, char imageId, char kind, int textCount, int targetCount) {
        this.id = id;
        this.imageId = imageId;
        this.kind = kind;
        this.count = textCount;
        this.flags = new int[2 * textCount];
        this.targets = new int[targetCount];
        this.labels = new int[textCount][][];
        // an 'I' frame has only labels
        this.bodies = kind == 'I' ? null : new int[textCount][][];
    }
}

/**
 * Holds one parsed AI record; ElementData.loadAiTable fills every field from ai.txt.
 */
public final class AiProfile {
    public int iq = 0;
    public boolean selfAttack = false;
    public int kind = 0;
    public int sightRange = 0;
    public int attackArea = 0;
    public int magicMode = 0;
    public boolean stop = false;
    public boolean fly = false;
}

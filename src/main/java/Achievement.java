/**
 * One entry of /option/achievement.txt, built by AchievementLoader.loadAchievements from the
 * entry's tags; a tag the entry lacks leaves 0 (null for achieve). Hero2 sizes its
 * per-achievement flags from the number of entries.
 */
public final class Achievement {
    String name;
    int level;          // @manleveup
    int monsterCount;   // @monstercount
    int potion;         // @potion
    int magic;          // @magic
    int money;          // @manmoney
    int task;           // @task
    int allPowerCount;  // @allPowerCount
    int baby;           // @baby
    /**
     * Expected to hold three values; the constructor does not check the length.
     */
    int[] achieve;      // @achieve, three values
    String intro;       // @intro

    /**
     * Stores the achieve array as given rather than copying it, so later changes to the caller's
     * array show here.
     */
    Achievement(String name, int level, int monsterCount, int potion, int magic, int money, int task,
            int allPowerCount, int baby, int[] achieve, String intro) {
        this.name = name;
        this.level = level;
        this.monsterCount = monsterCount;
        this.potion = potion;
        this.magic = magic;
        this.money = money;
        this.task = task;
        this.allPowerCount = allPowerCount;
        this.baby = baby;
        this.achieve = achieve;
        this.intro = intro;
    }
}

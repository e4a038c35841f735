/**
 * One entry of /option/achievement.txt, created by AchievementLoader.loadAchievements. Only the
 * number of entries is used: Hero2 sizes its per-achievement flags from it.
 */
public final class Achievement {
}

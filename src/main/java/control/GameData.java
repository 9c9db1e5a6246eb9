package control;

/**
 * The game's tables.
 */
public final class GameData {

    /**
     * A row per skill: [0] side (0 foes, 1 heroes), [1] flat power, [2] percent of the caster's
     * magic (a foe's attack) added to it, [3] icon in the item icon strip, [4] effect animation
     * (/AnmiationBin/jineng0N), [5] 1 when it hits every standing foe, [6] MP cost. Damage is the
     * power less the target's defense; a skill on heroes heals twice the caster's magic.
     */
    public static int[][] skillData = {
        {0, 30, 100, 0, 0, 0, 10},
        {0, 25, 100, 1, 0, 0, 10},
        {0, 20, 100, 2, 0, 0, 10},
        {1, 0, 0, 3, 3, 0, 8},
        {0, 25, 100, 5, 1, 1, 15},
        {0, 20, 100, 6, 1, 1, 15},
        {0, 30, 100, 7, 1, 1, 20},
    };
    /**
     * skillNames and skillDescriptions follow skillData's row order, so skill s is named
     * skillNames[s].
     */
    public static String[] skillNames = {"重斩", "飞刃", "雷击", "回春", "旋风斩", "暴雨针", "天火"};
    /**
     * Same order as skillNames; a new skill needs a row in all three tables.
     */
    public static String[] skillDescriptions = {
        "全力一斩,伤害一个敌人。", "掷出飞刃,伤害一个敌人。", "召来雷电,伤害一个敌人。", "为一名同伴恢复生命。",
        "挥刀旋转,伤害所有敌人。", "洒出暗器,伤害所有敌人。", "降下天火,伤害所有敌人。"};
    // Each job's rage special, shown on the row after its skills.
    public static String[] jobNames = {"破军", "无影", "焚天"};
    /**
     * Indexed by party slot: the field prints heroNames[i] beside Screen.party[i].
     */
    public static String[] heroNames = {"林风", "苏影", "云若"};
    public static String[] emptyText = {"怒气满百时可以使出绝技。"};

    // By job: HP, MP, attack, defense, magic; the growth row is what a level adds.
    public static int[][] jobStats = {{200, 40, 30, 8, 12}, {160, 50, 25, 6, 16}, {140, 80, 18, 5, 28}};
    /**
     * Added once per level up; job 0 at level 2 has 200 + 24 = 224 max HP and 34 attack.
     */
    public static int[][] jobGrowth = {{24, 4, 4, 2, 1}, {18, 5, 3, 2, 2}, {14, 8, 2, 1, 4}};
    // Every job has a skill on one foe, a heal, and a skill on all foes.
    public static int[][] jobSkills = {{0, 3, 4}, {1, 3, 5}, {2, 3, 6}};

    // By monster type: HP, attack, defense, exp, gold.
    public static int[][] monsterData = {
        {150, 18, 5, 10, 5},
        {100, 20, 5, 20, 10},
        {80, 30, 6, 15, 10},
        {60, 28, 3, 10, 5},
        {300, 40, 10, 60, 50},
    };
    // The groups of foes. Group 0 is the tutorial's; the field picks from the others. Nobody
    // flees from group 3, whose middle foe is worth 60 exp.
    public static int[][] encounters = {{0, 1, 0}, {3, 3}, {2, 3, 2}, {2, 4, 2}};
}

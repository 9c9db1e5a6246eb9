package elements;

import control.GameData;

/**
 * One hero of the party, as it stays between battles.
 */
public final class PartyMember {

    public int jobId;
    public int level;
    public int exp;
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int rage;
    public int attack;
    public int defense;
    public int magic;
    public int[] skills;

    public PartyMember(int jobId) {
        int[] stats = GameData.jobStats[jobId];
        this.jobId = jobId;
        this.level = 1;
        this.maxHp = stats[0];
        this.hp = this.maxHp;
        this.maxMp = stats[1];
        this.mp = this.maxMp;
        this.attack = stats[2];
        this.defense = stats[3];
        this.magic = stats[4];
        // The same array as the GameData row, not a copy; changing it changes every hero of that
        // job.
        this.skills = GameData.jobSkills[jobId];
    }

    /**
     * Adds experience; a level takes 100 times the level. Returns true on a level up, which
     * raises the stats by the job's growth row and restores HP and MP.
     */
    public boolean addExperience(int amount) {
        this.exp += amount;
        // At most one level per call. Level 1 with 90 exp gaining 250 reaches level 2 with 240
        // exp, though 200 would be enough.
        if (this.exp < this.level * 100) {
            return false;
        }
        this.exp -= this.level * 100;
        ++this.level;
        int[] growth = GameData.jobGrowth[this.jobId];
        this.maxHp += growth[0];
        this.maxMp += growth[1];
        this.attack += growth[2];
        this.defense += growth[3];
        this.magic += growth[4];
        // A level up also refills HP and MP to the new maxima.
        this.hp = this.maxHp;
        this.mp = this.maxMp;
        return true;
    }
}

/*
 * Fills a skill's name, cooldown and description from fixed tables, and groups skill ids into
 * categories 0 to 5.
 */
package com.obvilio.battle;

/**
 * Display data per skill id: a name, a cooldown and a description.
 */
public final class SkillInfo {
	/**
	 * names and descriptions are indexed separately and paired by hand in setSkill: id 1 takes
	 * names[1] with descriptions[2], and id 8 takes names[2] with descriptions[1].
	 */
	private static String[] names = new String[]{"简雍", "张辽", "张飞", "诸葛亮", "鲁肃", "关羽", "郭嘉", "郭嘉", "许攸", "赵云", "黄忠", "马超"};
	private static String[] descriptions = new String[]{
		"刃流,向前挥砍出一道剑气，杀伤沿途碰到的敌人，伤害50",
		"三刃流,向前猛的劈砍，划出三道刃气，被刃气接触后受到伤害",
		"神剑无量,在释放技能者的正前方一条直线出现一排6个从天而降的神剑",
		"神剑无敌,出现8个围成一圈的神剑从天而降",
		"神剑,从空中召唤7个神剑，随机掉落到地上，刺伤屏幕中的敌人",
        "火陨石,从天空掉下1枚火球", 
        "火陨石群,从天空掉下5枚火球", 
        "火陨石雨,从天空随机掉下12枚火球", 
        "自我治疗,恢复自己100的体力",
        "治疗,治疗半径为50范围内的友军",
        "火焰,向正前方喷射一条火柱，伤害前方的敌人并使之燃烧倒地。",
        "冰球,向前方发射一颗缓慢移动的冰球，碰到冰球被冰冻，受到少量伤害并不能移动。"};
	/**
	 * These hold the defaults null and 0 until setSkill runs.
	 */
	public int skillId;
	public String name;
	public String description;
	public int cooldown;
	
	/**
	 * Ids -1 and 7 share their text, and 13 reuses it with cooldown 0. An unknown id only prints a
	 * message and updates skillId, so name, cooldown and description keep their previous values.
	 */
	public final void setSkill(int id) {
		skillId = id;
		// Cases are listed out of numeric order; ids such as 0, 2, 4, 6 and 11 reach the default.
		switch(skillId) {
		case -1:
		case 7:
			name = names[0];
			cooldown = 12;
			description = descriptions[0];
			break;
		case 1:
			name = names[1];
			cooldown = 23;
			description = descriptions[2];
			break;
		case 3:
			name = names[9];
			cooldown = 9;
			description = descriptions[9];
			break;
		case 8:
			name = names[2];
			cooldown = 15;
			description = descriptions[1];
			break;
		case 9:
			name = names[5];
			cooldown = 16;
			description = descriptions[3];
			break;
		case 10:
			name = names[4];
			cooldown = 4;
			description = descriptions[4];
			break;
		case 5:
			name = names[5];
			cooldown = 6;
			description = descriptions[6];
			break;
		case 12:
			name = names[7];
			cooldown = 7;
			description = descriptions[7];
			break;
		case 13:
			name = names[0];
			cooldown = 0;
			description = descriptions[0];
			break;
		case 14:
			name = names[4];
			cooldown = 6;
			description = descriptions[5];
			break;
		case 18:
			name = names[3];
			cooldown = 4;
			description = descriptions[8];
			break;
		case 19:
			name = names[11];
			cooldown = 11;
			description = descriptions[11];
			break;
		case 20:
			name = names[10];
			cooldown = 10;
			description = descriptions[10];
			break;
		default:
			System.out.println("magicId error");
		}
	}

	/**
	 * Returns 0 for -1, 7 and 8 and for every unlisted id, so 0 also covers unknown ids. The id
	 * sets differ from setSkill's: 4, 11 and 24 have a category but no text, while 14 and 20 have
	 * text but fall to 0 here.
	 */
	public static int getCategory(int skill) {
		int category;
		switch(skill) {
		case -1:
		case 7:
		case 8:
			category = 0;
			break;
		case 1:
		case 9:
		case 10:
			category = 1;
			break;
		case 4:
		case 5:
		case 11:
		case 12:
		case 13:
			category = 2;
			break;
		case 3:
		case 18:
			category = 3;
			break;
		case 19:
			category = 5;
			break;
		case 24:
			category = 4;
			break;
		default: category = 0; break;
		}
		
		return category;
	}
}

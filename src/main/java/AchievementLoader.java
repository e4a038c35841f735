import java.util.Vector;

/**
 * 成就信息管理器
 */
public final class AchievementLoader {

	public static Achievement[] achievements;

	public static void loadAchievements() {
		int achievementLevel=0;
        int achievementMonsterCount=0;
        int achievementPotion=0;
        int achievementMagic=0;
        int achievementMoney=0;
        int achievementTask=0;
        int achievementAllPowerCount=0;
        int achievementBaby=0;
        String achievementName="";
        String achievementIntro="";
        int[] achievementAchieve=null;
		int endTag;
		String content = "";

		//读取achievement.txt
		content = GameCore.display.readResourceText("/option/achievement.txt");

		//获取徽章总数
		endTag = content.indexOf("@count", 0);
		endTag = content.indexOf("=", endTag);
		// The count value must end with CRLF; a missing tag or non-numeric value throws here.
		int count = Integer.parseInt(content.substring(endTag + 1, content.indexOf("\r\n", endTag)));
		achievements = new Achievement[count];

		//获取所有徽章信息
		String target="@name";
		Vector vec = new Vector();
		int beginTag = content.indexOf(target, 0);
		// Each block runs up to the next "@name" or to the end of the text, so there is one block
		// per achievement.
		while (beginTag != -1) {
			int nextTag = content.indexOf(target, beginTag + 1);

			if (nextTag == -1) {
				vec.addElement(content.substring(beginTag,content.length()));
			} else {
				vec.addElement(content.substring(beginTag,nextTag));
			}
			beginTag = nextTag;
		}

		String[] s = new String[vec.size()];
		vec.copyInto(s);


		// Indexing s[i] up to count assumes at least count "@name" blocks; fewer throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < count; i++) {
			// Values start again at 0 for each entry, so a tag an entry lacks is not taken from the
			// entry before.
			achievementLevel=achievementMonsterCount=achievementPotion=achievementMagic=achievementMoney=achievementTask=achievementAllPowerCount=achievementBaby=0;
			achievementAchieve=null;
			//获取名称
			target="@name";
			// The search carries on from the endTag of the previous search, so tags must appear in
			// the order read here; a missing optional tag leaves endTag at -1, which restarts the
			// next search from the block start.
			endTag=s[i].indexOf(target,endTag);
			endTag = s[i].indexOf("=", endTag);
			// Every value ends at the next '|'; without one, substring receives -1 and throws.
			achievementName=s[i].substring(endTag + 1, s[i].indexOf("|", endTag));

			//获取等级
			target="@manleveup";
			endTag=s[i].indexOf(target,endTag);
			if(endTag!=-1){
				endTag=s[i].indexOf("=",endTag);
				achievementLevel=Integer.parseInt(s[i].substring(endTag + 1, s[i].indexOf("|", endTag)));
			}

			//怪物数量
			target="@monstercount";
			endTag=s[i].indexOf(target,endTag);
			if(endTag!=-1){
				endTag=s[i].indexOf("=",endTag);
				achievementMonsterCount=Integer.parseInt(s[i].substring(endTag + 1, s[i].indexOf("|", endTag)));
			}

			//药水
			target="@potion";
			endTag=s[i].indexOf(target,endTag);
			if(endTag!=-1){
				endTag=s[i].indexOf("=",endTag);
				achievementPotion=Integer.parseInt(s[i].substring(endTag + 1, s[i].indexOf("|", endTag)));
			}

			//魔力
			target="@magic";
			endTag=s[i].indexOf(target,endTag);
			if(endTag!=-1){
				endTag=s[i].indexOf("=",endTag);
				achievementMagic=Integer.parseInt(s[i].substring(endTag + 1, s[i].indexOf("|", endTag)));
			}
			//金钱
			target="@manmoney";
			endTag=s[i].indexOf(target,endTag);
			if(endTag!=-1){
				endTag=s[i].indexOf("=",endTag);
				achievementMoney=Integer.parseInt(s[i].substring(endTag + 1, s[i].indexOf("|", endTag)));
			}
			//任务
			target="@task";
			endTag=s[i].indexOf(target,endTag);
			if(endTag!=-1){
				endTag=s[i].indexOf("=",endTag);
				achievementTask=Integer.parseInt(s[i].substring(endTag + 1, s[i].indexOf("|", endTag)));
			}
			//全力
			target="@allPowerCount";
			endTag=s[i].indexOf(target,endTag);
			if(endTag!=-1){
				endTag=s[i].indexOf("=",endTag);
				achievementAllPowerCount=Integer.parseInt(s[i].substring(endTag + 1, s[i].indexOf("|", endTag)));
			}
			//小孩
			target="@baby";
			endTag=s[i].indexOf(target,endTag);
			if(endTag!=-1){
				endTag=s[i].indexOf("=",endTag);
				achievementBaby=Integer.parseInt(s[i].substring(endTag + 1, s[i].indexOf("|", endTag)));
			}
			//达成
			target="@achieve";
			endTag=s[i].indexOf(target,endTag);
			if(endTag!=-1){
				endTag=s[i].indexOf("=",endTag);
				achievementAchieve=GraphicsUtil.parseIntFields(s[i].substring(endTag + 1, s[i].indexOf("|", endTag)),3);
			}

			//简介
			target="@intro";
			endTag=s[i].indexOf("=",s[i].indexOf(target,endTag));
			achievementIntro=s[i].substring(endTag + 1, s[i].indexOf("|", endTag));

			achievements[i] = new Achievement(achievementName, achievementLevel, achievementMonsterCount, achievementPotion, achievementMagic,
					achievementMoney, achievementTask, achievementAllPowerCount, achievementBaby, achievementAchieve, achievementIntro);
		}


	}

}

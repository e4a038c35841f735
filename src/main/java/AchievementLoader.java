/*
 * Reads /option/achievement.txt through GameCore.display, takes the entry count from its @count
 * line, splits the text into one block per "@name" tag, and fills the static achievements array
 * with one Achievement per block. Each block's tags are looked up in a fixed order, and each
 * search starts from a position shared with the search before it. A value is the text between a
 * tag's "=" and the next "|". The achievements array is null until loadAchievements has run.
 */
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
		// The count ends at the first "\r\n" after its "=", so the count line needs a CRLF ending;
		// a non-numeric value throws NumberFormatException.
		int count = Integer.parseInt(content.substring(endTag + 1, content.indexOf("\r\n", endTag)));
		achievements = new Achievement[count];

		//获取所有徽章信息
		String target="@name";
		Vector blockList = new Vector();
		int beginTag = content.indexOf(target, 0);
		// Each block runs from one "@name" to the next, and the last one runs to the end of the
		// text; for "@name=A|x@name=B|y" the blocks are "@name=A|x" and "@name=B|y".
		while (beginTag != -1) {
			int nextTag = content.indexOf(target, beginTag + 1);

			if (nextTag == -1) {
				blockList.addElement(content.substring(beginTag,content.length()));
			} else {
				blockList.addElement(content.substring(beginTag,nextTag));
			}
			beginTag = nextTag;
		}

		String[] blocks = new String[blockList.size()];
		blockList.copyInto(blocks);


		// Indexing blocks[i] up to count assumes at least count "@name" blocks; fewer throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < count; i++) {
			// Values start again at 0 for each entry, so a tag an entry lacks is not taken from the
			// entry before.
			achievementLevel=achievementMonsterCount=achievementPotion=achievementMagic=achievementMoney=achievementTask=achievementAllPowerCount=achievementBaby=0;
			achievementAchieve=null;
			//获取名称
			target="@name";
			endTag=blocks[i].indexOf(target,endTag);
			endTag = blocks[i].indexOf("=", endTag);
			// The name is required and is cut between its "=" and the next "|".
			achievementName=blocks[i].substring(endTag + 1, blocks[i].indexOf("|", endTag));

			//获取等级
			target="@manleveup";
			// Each optional tag is searched from where the previous search stopped, so the tags
			// must appear in this order. When a tag is absent, endTag becomes -1, the next search
			// starts again at the block start, and that field keeps its 0.
			endTag=blocks[i].indexOf(target,endTag);
			if(endTag!=-1){
				endTag=blocks[i].indexOf("=",endTag);
				achievementLevel=Integer.parseInt(blocks[i].substring(endTag + 1, blocks[i].indexOf("|", endTag)));
			}

			//怪物数量
			target="@monstercount";
			endTag=blocks[i].indexOf(target,endTag);
			if(endTag!=-1){
				endTag=blocks[i].indexOf("=",endTag);
				achievementMonsterCount=Integer.parseInt(blocks[i].substring(endTag + 1, blocks[i].indexOf("|", endTag)));
			}

			//药水
			target="@potion";
			endTag=blocks[i].indexOf(target,endTag);
			if(endTag!=-1){
				endTag=blocks[i].indexOf("=",endTag);
				achievementPotion=Integer.parseInt(blocks[i].substring(endTag + 1, blocks[i].indexOf("|", endTag)));
			}

			//魔力
			target="@magic";
			endTag=blocks[i].indexOf(target,endTag);
			if(endTag!=-1){
				endTag=blocks[i].indexOf("=",endTag);
				achievementMagic=Integer.parseInt(blocks[i].substring(endTag + 1, blocks[i].indexOf("|", endTag)));
			}
			//金钱
			target="@manmoney";
			endTag=blocks[i].indexOf(target,endTag);
			if(endTag!=-1){
				endTag=blocks[i].indexOf("=",endTag);
				achievementMoney=Integer.parseInt(blocks[i].substring(endTag + 1, blocks[i].indexOf("|", endTag)));
			}
			//任务
			target="@task";
			endTag=blocks[i].indexOf(target,endTag);
			if(endTag!=-1){
				endTag=blocks[i].indexOf("=",endTag);
				achievementTask=Integer.parseInt(blocks[i].substring(endTag + 1, blocks[i].indexOf("|", endTag)));
			}
			//全力
			target="@allPowerCount";
			endTag=blocks[i].indexOf(target,endTag);
			if(endTag!=-1){
				endTag=blocks[i].indexOf("=",endTag);
				achievementAllPowerCount=Integer.parseInt(blocks[i].substring(endTag + 1, blocks[i].indexOf("|", endTag)));
			}
			//小孩
			target="@baby";
			endTag=blocks[i].indexOf(target,endTag);
			if(endTag!=-1){
				endTag=blocks[i].indexOf("=",endTag);
				achievementBaby=Integer.parseInt(blocks[i].substring(endTag + 1, blocks[i].indexOf("|", endTag)));
			}
			//达成
			target="@achieve";
			endTag=blocks[i].indexOf(target,endTag);
			if(endTag!=-1){
				endTag=blocks[i].indexOf("=",endTag);
				// The @achieve text is handed to GraphicsUtil.parseIntFields with 3; without the
				// tag, achievementAchieve stays null.
				achievementAchieve=GraphicsUtil.parseIntFields(blocks[i].substring(endTag + 1, blocks[i].indexOf("|", endTag)),3);
			}

			//简介
			target="@intro";
			// Unlike the optional tags above, @intro is read without checking that it is present.
			endTag=blocks[i].indexOf("=",blocks[i].indexOf(target,endTag));
			achievementIntro=blocks[i].substring(endTag + 1, blocks[i].indexOf("|", endTag));

			achievements[i] = new Achievement(achievementName, achievementLevel, achievementMonsterCount, achievementPotion, achievementMagic,
					achievementMoney, achievementTask, achievementAllPowerCount, achievementBaby, achievementAchieve, achievementIntro);
		}


	}

}

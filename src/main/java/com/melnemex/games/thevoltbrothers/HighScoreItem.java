/*
 * Serializable high-score entry holding rank, nickname, score and level; ordering uses the score
 * alone, highest first, while equality checks all four fields.
 */
package com.melnemex.games.thevoltbrothers;

import java.io.Serializable;
import java.util.Comparator;

public class HighScoreItem implements  Serializable, Comparator<HighScoreItem>, Comparable<HighScoreItem> {

	private static final long serialVersionUID = -4611122663674420440L;

	public int rank = 0;
	public String nickName = "";
	public long score = 0;
	public int level = 0;
	 
	
	// 比較兩物件是否相同
	public boolean equals(Object object) {
		
		if(this.getClass() != object.getClass()) { return false; }

        HighScoreItem hsi = (HighScoreItem) object;

        if(hsi.rank == this.rank && hsi.nickName.equals(this.nickName) && hsi.score == this.score && hsi.level == this.level) {
            return true;
        }

        return false;
    }
	
	// 遞減排序用
	public int compare(HighScoreItem highScoreItem1, HighScoreItem highScoreItem2) {
	    // Scores 500 and 300 give the sign of 300 - 500, -1, so 500 sorts first.
	    return Long.signum(highScoreItem2.score - highScoreItem1.score);
	}
	
	// 遞減排序用
	public int compareTo(HighScoreItem another) {
        // A receiver scoring 200 against another scoring 700 gives the sign of 500, which is 1, so
        // the higher score sorts first, matching compare.
        return Long.signum(another.score - score);
    }
}

/*
 * Checks the text screens by driving a GameCanvas through Phone's helpers: it opens a game, picks
 * menu entries, presses keys and waits on the canvas state before reading its fields. The paging,
 * line-break, high score and rank checks each start from their own openGame call. The wrapping
 * test reads the private lineBreaks vector and re-measures each line with the medium system font.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** Jobs 7 and 8: instructions, credits and the high score table, with their rules. */
public class TextScreensTest extends Phone {

	@Test
	public void instructionsAndCreditsShowAPageAtATimeAndBackReturnsToTheTitle() throws Exception {
		GameCanvas game = openGame(0);
		menu(game, "instructions");
		waitFor(() -> game.state == 8);  // the text is on screen
		assertTrue(game.pageCount > 0);
		press(BACK);
		waitFor(() -> game.state == 9);

		menu(game, "credits");
		waitFor(() -> game.state == 8);
		assertTrue(game.pageCount >= 3);  // a line or more each
		StringBuffer longText = new StringBuffer();
		for (int i = 0; i < 40; i++)
			longText.append("line ").append(i).append('\n');
		// Forty short lines make sure there is more than one page, whatever the credits' length.
		game.showText(longText.toString());
		waitFor(() -> game.state == 8);
		assertTrue(game.moreText);
		press(DOWN);
		waitFor(() -> game.state == 8);
		assertEquals(1, game.pageIndex);
		press(UP);
		// A second UP on page 0 shows that paging stops at the first page instead of going below
		// it.
		press(UP);
		waitFor(() -> game.state == 8);
		assertEquals(0, game.pageIndex);
		press(BACK);
		waitFor(() -> game.state == 9);
	}

	@Test
	public void linesBreakAtSpacesWithinTheScreenWidth() throws Exception {
		GameCanvas game = openGame(0);
		String text = "one two three four five six seven eight nine ten eleven twelve\n"
				+ "Supercalifragilisticexpialidociousandevenlongerstill end";
		game.showText(text);
		Vector breaks = (Vector) get(game, "lineBreaks");
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		int newline = text.indexOf('\n');
		boolean brokeAtNewline = false, cutInsideWord = false;
		int start = 0;
		for (int i = 0; i < breaks.size(); i++) {
			int end = ((Integer) breaks.elementAt(i)).intValue();
			// A break index points at the separator that ended the line, so the next line begins
			// after any spaces or newlines.
			while (text.charAt(start) == ' ' || text.charAt(start) == '\n')
				start++;
			assertTrue(font.substringWidth(text, start, end - start) <= game.getWidth());
			// A break that lands on a letter can only come from a word too wide for one line.
			if (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
				cutInsideWord = true;  // a word wider than the screen; its next letter starts the next line
				start = end;
			} else {
				if (end < text.length() && text.charAt(end) == ' ') {  // the next word did not fit
					int wordEnd = end + 1;
					while (wordEnd < text.length() && " \n".indexOf(text.charAt(wordEnd)) < 0)
						wordEnd++;
					// A break at a space is only correct if the line plus the next word would be
					// wider than the screen.
					assertTrue(font.substringWidth(text, start, wordEnd - start) > game.getWidth());
				}
				brokeAtNewline |= end == newline;
				start = end + 1;
			}
		}
		assertTrue(brokeAtNewline);
		assertTrue(cutInsideWord);
		assertEquals(text.length(), ((Integer) breaks.lastElement()).intValue());
	}

	@Test
	public void highscoreShowsTheSeededTableInRankOrder() throws Exception {
		GameCanvas game = openGame(1);
		menu(game, "highscore");
		waitFor(() -> game.state == 7);
		String table = (String) get(game, "highScoreData");
		int[] scores = {20000, 18000, 15000, 10000, 7000, 5000, 1000, 777, 348, 150};
		// Each row has 18 characters: a 7-character score field, then an 11-character name.
		assertEquals(10 * 18, table.length());
		for (int r = 0; r < 10; r++)
			assertEquals(scores[r], Integer.parseInt(table.substring(r * 18, r * 18 + 7).trim()));
		assertEquals("ALPHA      ", table.substring(7, 18));
		assertFalse(game.moreText);  // all ten rows fit this screen
		press(DOWN);
		assertEquals(0, game.pageIndex);
		press(BACK);
		waitFor(() -> game.state == 9);
	}

	@Test
	public void aNewScoreRanksBelowAnEqualOne() throws Exception {
		GameCanvas game = openGame(2);
		assertEquals(1, game.findRank(20001));
		// A score equal to a listed one ranks after it, so 20000 gets 2 and 150 gets 11, below the
		// ten rows.
		assertEquals(2, game.findRank(20000));
		assertEquals(10, game.findRank(151));
		assertEquals(11, game.findRank(150));
	}
}

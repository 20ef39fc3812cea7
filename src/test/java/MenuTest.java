import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 1, 2, 5 and 6: the menu screen, its list, choosing a game and dropping it. */
public class MenuTest extends Phone {

	@Test
	public void startsOnTheMenuScreenWhoseListHoldsTheGamesSoundAndExit() throws Exception {
		MenuCanvas menuScreen = (MenuCanvas) current();
		press(BACK);
		waitFor(() -> current() == menuScreen.list);
		assertArrayEquals(new String[] {"Another Brick", "Bully", "FulFill", "sound off", "exit"},
				listTexts(menuScreen.list));
		press(BACK);
		waitFor(() -> current() == menuScreen);
	}
}

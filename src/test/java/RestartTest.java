import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.TimeZone;

import org.junit.Test;

public class RestartTest extends GameHarness {
	@Test
	public void progressSurvivesARestartAndANewDayBringsNewPicks() throws Exception {
		// the record store in a file of a home of its own; a time zone where it is ten in the
		// morning, and one 23 hours ahead where it is already the next day
		Path home = Files.createTempDirectory("dchead");
		System.setProperty("user.home", home.toString());
		int offset = -((Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 14) % 24);
		String today = String.format("GMT%+03d:00", offset), tomorrow = String.format("GMT%+03d:00", offset + 23);
		TimeZone.setDefault(TimeZone.getTimeZone(today));
		Arrays.fill(LevelConfig.maxTimes, 1000);
		start("file");
		press("Select");
		press("No");
		waitFor("the front menu", 10000, () -> screen() == 4);
		startMiniGame(0);
		playRound(true);
		String score = DCHead.formatScore(saved()[TODAY_SCORE]);
		String sameDay = restart(today);
		assertTrue(sameDay, sameDay.contains("\ntoday: Today Today's score: " + score + " Two mini-games left to play today."));
		assertTrue(sameDay, sameDay.contains("\npicks: Day 1 1) Subtraction 2) Digit memory 3) Largest number 4) Locked"));
		assertTrue(sameDay, sameDay.contains("\nfirst pick: You have already played"));
		String nextDay = restart(tomorrow);
		assertTrue(nextDay, nextDay.contains("\ntoday: Nothing played today "));
		assertTrue(nextDay, nextDay.contains("\npicks: Day 2 1) Subtraction 2) Digit memory 3) Largest number 4) Locked"));
		assertTrue(nextDay, nextDay.contains("\nfirst pick: plays\n"));
		Files.walk(home).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
	}

	// the game started again in a JVM of its own: the title first, as the language and the sound are known
	private static String restart(String timeZone) throws Exception {
		String output = output(spawn(RestartTest.class, timeZone));
		assertTrue(output, output.contains("\nfirst screen 2\n") && output.endsWith("\nexit 0"));
		return output;
	}

	// what the restarted game shows: the Today page, the day's picks, and the first pick chosen
	public static void main(String[] args) {
		runAndExit(() -> {
			start("file");
			System.out.println("first screen " + screen());
			waitFor("the front menu", 10000, () -> screen() == 4);
			choose(1);
			choose(0);
			choose(3);
			System.out.println("today: " + shownText());
			press("Back");
			choose(0);
			System.out.println("picks: " + shownText());
			choose(0);
			waitFor("the first pick", 5000, () -> DCHead.activeScreen == 25 || game() != null);
			System.out.println("first pick: " + (game() != null ? "plays" : shownText()));
		});
	}
}

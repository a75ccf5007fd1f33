/*
 * Answers the first-start sound question both ways at once: this JVM answers Yes while a spawned
 * JVM runs main with No. Each side checks that the record stores the answer in SOUND and sets
 * SETUP to 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundQuestionTest extends GameHarness {
	@Test
	public void yesAndNoAreBothSaved() throws Exception {
		// the No answer in a first start of its own, at the same time
		Process answerNo = spawn(SoundQuestionTest.class, "UTC", "No");
		start();
		press("Select");
		press("Yes");
		waitFor("the front menu", 10000, () -> screen() == 4);
		int[] saved = saved();
		assertEquals(1, saved[SOUND]);
		assertEquals(1, saved[SETUP]);
		String output = output(answerNo);
		assertTrue(output, output.contains("\nsaved sound 0, set up 1\n"));
		assertTrue(output, output.endsWith("exit 0"));
	}

	public static void main(String[] args) {
		runAndExit(() -> {
			start();
			press("Select");
			press(args[0]);
			waitFor("the front menu", 10000, () -> screen() == 4);
			int[] saved = saved();
			System.out.println("saved sound " + saved[SOUND] + ", set up " + saved[SETUP]);
		});
	}
}

/*
 * Checks that choosing the sound entry flips its label, that the flipped label shows on both the
 * title's and the in-game command list, and that it survives a restart.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The sound setting's command (job 20). */
public class SoundSettingTest {

	@Test
	public void soundCommandFlipsOnEveryScreenAndIsKeptInAppData() throws Exception {
		Phone.start();
		Phone.press("5");
		Phone.choose("音效：开");
		assertEquals("开始新游戏|音效：关|高分排行|游戏指南|关于|退出", Phone.items());
		Phone.press("SOFT1");
		Phone.waitFor("the title", new Phone.Condition() {
			public boolean holds() {
				return Phone.current() instanceof TitleScreen;
			}
		});
		Phone.press("5");
		Phone.choose("开始新游戏");
		Phone.island(0);
		Phone.press("SOFT1");
		MenuTest.waitForList();
		assertEquals("继续游戏|开始新游戏|音效：关|高分排行|游戏指南|关于|退出", Phone.items());
		RecordStore store = RecordStore.openRecordStore("AppData", false);
		// After sound is turned off, byte 1 of AppData record 1 reads 0.
		assertEquals(0, store.getRecord(1)[1]);
		store.closeRecordStore();
		Phone.stop();
		Phone.restart();
		Phone.press("5");
		MenuTest.waitForList();
		assertEquals("继续游戏|开始新游戏|音效：关|高分排行|游戏指南|关于|退出", Phone.items());
	}
}

/*
 * Checks that a new phone first shows the TitleScreen and that it then opens its six-entry command
 * list with no key press.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {

	@Test
	public void titleOpensItsCommandListByItself() throws Exception {
		Phone.start();
		assertEquals(TitleScreen.class, Phone.current().getClass());
		Phone.waitFor("the command list", new Phone.Condition() {
			public boolean holds() {
				return Phone.current() instanceof List;
			}
		});
		assertEquals("开始新游戏|音效：开|高分排行|游戏指南|关于|退出", Phone.items());
	}
}

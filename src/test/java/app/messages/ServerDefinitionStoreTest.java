package app.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ServerDefinitionStoreTest {

	/** agis_network.def lines become the current store's definitions; a later line replaces one of the same name. */
	@Test
	public void networkFileIsReadIntoTheCurrentStore() throws Exception {
		File f = File.createTempFile("agis_network", ".def");
		Files.write(f.toPath(), ("# servers\n"
				+ "Main,TCP,SERVER,0,0,127.0.0.1,5000\n"
				+ "xmit_broadcast,UDP,BROADCAST,0,1,127.0.0.255,5001\n"
				+ "broken line\n"
				+ "main,UDP,SERVER,0,0,127.0.0.1,6000\n").getBytes(StandardCharsets.UTF_8));

		ServerDefinitionStore store = new ServerDefinitionStore(f);

		assertSame(store, ServerDefinitionStore.getCurrent());
		assertEquals(2, store.getCount());
		ServerDefinition main = ServerDefinitionStore.findByName(" MAIN ");
		assertEquals(6000, main.getPriority());
		assertEquals("UDP", main.getHost());
		assertEquals(2, main.getType());
		ServerDefinition bc = ServerDefinitionStore.lookup("xmit_broadcast");
		assertEquals("127.0.0.255", bc.getExtraInfo());
		assertEquals("BROADCAST", bc.getDescription());
		assertNull(ServerDefinitionStore.getDefinition(5));
	}

	@Test
	public void lineFormRoundTrips() {
		ServerDefinition d = new ServerDefinition("TCP", "SERVER", 3, "127.0.0.1", 4000);
		d.setName("User_host_4000");
		d.setDirection(1);
		String[] parts = d.serialize().split(",");
		assertEquals("127.0.0.1", parts[5]);
		assertEquals("4000", parts[6]);
		assertEquals(d.serialize(), ServerDefinition.parse(d.serialize()).serialize());
	}
}

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BuildTest {
	@Test
	void taskTableStartsEmpty() {
		assertNull(ItemConfig.records);
	}
}

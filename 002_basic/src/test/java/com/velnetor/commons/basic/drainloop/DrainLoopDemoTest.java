/*
 * Runs each drain-loop demo once, passing null to a1 through a3; the test passes if nothing
 * throws.
 */
package com.velnetor.commons.basic.drainloop;

import org.junit.jupiter.api.Test;

class DrainLoopDemoTest {
	@Test
	void demosRun() {
		new DrainLoopDemo().a3Ack();
		LockDrainLoopDemo demo = new LockDrainLoopDemo();
		demo.a1(null);
		demo.a2(null);
		demo.a3(null);
		demo.a3Ack();
	}
}

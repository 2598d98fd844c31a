/*
 * Loads two text rules into a MicroLoader and checks checkRules against six headers. Together the
 * cases show the rule format: hardware, optional preparation, then one version or an inclusive
 * minimum and maximum.
 */
package it.sirius.hardware;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MicroLoaderRulesTest {

	private static Header header(String text) {
		return new Header(text.getBytes(StandardCharsets.US_ASCII));
	}

	@Test
	void checkRulesMatchesHardwarePreparationAndVersions() throws Exception {
		// In the first rule 150 passes because it lies in 100 to 199, while 200 fails. In the
		// second rule the empty preparation accepts RM, and 50 stands alone, so 51 is refused.
		String rules = "MRC2;STD;100;199\n"
				+ "MRC1;;50\n";
		// The loader is built with null; only loadRules and checkRules are used.
		MicroLoader ml = new MicroLoader(null);
		ml.loadRules(new ByteArrayInputStream(rules.getBytes(StandardCharsets.US_ASCII)));

		assertTrue(ml.checkRules(header("MRC2;STD;150;XMC4400")));
		assertFalse(ml.checkRules(header("MRC2;RM;150;XMC4400")), "other preparation");
		assertFalse(ml.checkRules(header("MRC2;STD;200;XMC4400")), "above the range");
		assertTrue(ml.checkRules(header("MRC1;RM;50;XMC4400")), "any preparation, exact version");
		assertFalse(ml.checkRules(header("MRC1;RM;51;XMC4400")), "not the exact version");
		assertFalse(ml.checkRules(header("MRC9;STD;150;XMC4400")), "unknown hardware");
	}
}

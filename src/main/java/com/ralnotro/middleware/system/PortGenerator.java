/*
 * Gives each end point id its own port counter: the first call returns 0, later calls count up,
 * wrapping back to 0 after 65534.
 */
package com.ralnotro.middleware.system;

import java.util.HashMap;
import java.util.Map;

public class PortGenerator {

	private static Map<Integer, Integer> map = new HashMap<Integer, Integer>();

	public synchronized static int generateNewPort(int endPointId) {

		Integer generator = map.get(endPointId);

		if(generator == null)
			generator = 0;
		else
			generator = (generator+1) % 65535;
		
		map.put(endPointId, generator);

		return generator;
	}
}

// Stand-in for the Trimble GNSS SDK listener: receives each position solution.
package com.trimble.gnssdirect.listeners;

import com.trimble.gnssdirect.dataobjects.PositionSolution;

public interface PositionSolutionListener {
    void onPositionSolutionReceived(PositionSolution positionSolution);
}

// Replacement for the Runway library's ModelUtils (stubs/): PoseNet keypoint indices.
package com.runwayml;

public class ModelUtils {
	// PoseNet order: nose, eyes, ears, shoulders, elbows, then left and right wrist
	public static final int POSE_LEFT_WRIST_INDEX = 9;
	public static final int POSE_RIGHT_WRIST_INDEX = 10;
}

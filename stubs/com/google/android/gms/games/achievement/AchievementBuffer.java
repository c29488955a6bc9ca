// Stand-in for Play Games' AchievementBuffer: a list of loaded achievements.
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.List;

public final class AchievementBuffer {
	private final List<Achievement> items;

	public AchievementBuffer(List<Achievement> items) {
		this.items = new ArrayList<>(items);
	}

	public int getCount() {
		return items.size();
	}

	public Achievement get(int position) {
		return items.get(position);
	}

	public void release() {
	}
}

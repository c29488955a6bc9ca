// Stand-in for Play Games' Games entry point. The "server" is in memory and answers only from what the app sent:
// unlocked achievements, the best score per leaderboard and committed snapshots (public static, readable by tests),
// and from what a test set up there: the game's achievement ids and another device's conflicting snapshot saves.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Games {
	public static final Api<Object> API = new Api<>("Games.API");
	public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

	/** The local player's name, also the holder of every stored score. */
	public static final String PLAYER_NAME = "Player";

	/** Server state, guarded by synchronizing on the collection (conflictingSnapshots on snapshots). */
	public static final Set<String> unlockedAchievements = new LinkedHashSet<>();
	/** The game's achievements as set up on the server: listed by load, revealed until unlocked. */
	public static final Set<String> achievementIds = new LinkedHashSet<>();
	public static final Map<String, Long> bestScores = new LinkedHashMap<>();
	public static final Map<String, byte[]> snapshots = new LinkedHashMap<>();
	/** Another device's save of a snapshot that could not be merged: open reports the conflict (4004) until resolved. */
	public static final Map<String, byte[]> conflictingSnapshots = new LinkedHashMap<>();

	private Games() {
	}

	public static void signOut(GoogleApiClient client) {
	}

	private static <R extends Result> PendingResult<R> done(final R result) {
		return new PendingResult<R>() {
			@Override
			public R await() {
				return result;
			}
		};
	}

	public static final Players Players = new Players() {
		@Override
		public Player getCurrentPlayer(GoogleApiClient client) {
			return new Player() {
				@Override
				public String getDisplayName() {
					return PLAYER_NAME;
				}
			};
		}
	};

	public static final Achievements Achievements = new Achievements() {
		@Override
		public void unlock(GoogleApiClient client, String id) {
			synchronized (unlockedAchievements) {
				unlockedAchievements.add(id);
			}
		}

		@Override
		public Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
		}

		@Override
		public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
			final List<Achievement> list = new ArrayList<>();
			synchronized (unlockedAchievements) {
				Set<String> ids = new LinkedHashSet<>(achievementIds);
				ids.addAll(unlockedAchievements);
				for (final String id : ids) {
					// Never hidden; the real server reports STATE_HIDDEN for achievements not yet
					// revealed.
					final int state = unlockedAchievements.contains(id) ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED;
					list.add(new Achievement() {
						@Override
						public String getAchievementId() {
							return id;
						}

						@Override
						public int getState() {
							return state;
						}
					});
				}
			}
			return done((LoadAchievementsResult) new LoadAchievementsResult() {
				@Override
				public Status getStatus() {
					return Status.SUCCESS;
				}

				@Override
				public AchievementBuffer getAchievements() {
					return new AchievementBuffer(list);
				}

				@Override
				public void release() {
				}
			});
		}
	};

	public static final Leaderboards Leaderboards = new Leaderboards() {
		@Override
		public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score) {
			synchronized (bestScores) {
				Long best = bestScores.get(leaderboardId);
				// Higher always wins here; a real leaderboard can be set to keep the lowest score.
				if (best == null || score > best)
					bestScores.put(leaderboardId, score);
			}
			return done((SubmitScoreResult) new SubmitScoreResult() {
				@Override
				public Status getStatus() {
					return Status.SUCCESS;
				}

				@Override
				public void release() {
				}
			});
		}

		/** Only the player's own scores exist, so the player is ranked 1 once a score was sent. */
		@Override
		public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId,
				int span, int leaderboardCollection, int maxResults, boolean forceReload) {
			// Span, collection and maxResults are ignored; the real call filters the scores by
			// them.
			final List<LeaderboardScore> list = new ArrayList<>();
			synchronized (bestScores) {
				if (bestScores.containsKey(leaderboardId)) {
					list.add(new LeaderboardScore() {
						@Override
						public String getScoreHolderDisplayName() {
							return PLAYER_NAME;
						}

						@Override
						public long getRank() {
							return 1;
						}

						@Override
						public String getDisplayRank() {
							return "1";
						}
					});
				}
			}
			return done((LoadScoresResult) new LoadScoresResult() {
				@Override
				public Status getStatus() {
					return Status.SUCCESS;
				}

				@Override
				public LeaderboardScoreBuffer getScores() {
					return new LeaderboardScoreBuffer(list);
				}

				@Override
				public void release() {
				}
			});
		}
	};

	/** An open snapshot: a copy of the stored bytes, written back by commitAndClose or resolveConflict. */
	private static final class OpenSnapshot implements Snapshot, SnapshotContents {
		final String name;
		byte[] content;

		OpenSnapshot(String name, byte[] content) {
			this.name = name;
			this.content = content;
		}

		@Override
		public SnapshotContents getSnapshotContents() {
			return this;
		}

		@Override
		public byte[] readFully() {
			return Arrays.copyOf(content, content.length);
		}

		@Override
		public boolean writeBytes(byte[] bytes) {
			content = Arrays.copyOf(bytes, bytes.length);
			return true;
		}
	}

	private static PendingResult<Snapshots.OpenSnapshotResult> opened(final Status status, final Snapshot snapshot,
			final OpenSnapshot conflicting) {
		return done((Snapshots.OpenSnapshotResult) new Snapshots.OpenSnapshotResult() {
			@Override
			public Status getStatus() {
				return status;
			}

			@Override
			public Snapshot getSnapshot() {
				return snapshot;
			}

			@Override
			public Snapshot getConflictingSnapshot() {
				return conflicting;
			}

			@Override
			public String getConflictId() {
				// The conflict id is the file name here; the real one is an opaque id.
				return conflicting == null ? null : conflicting.name;
			}
		});
	}

	private static void store(Snapshot snapshot) {
		OpenSnapshot s = (OpenSnapshot) snapshot;
		synchronized (snapshots) {
			snapshots.put(s.name, Arrays.copyOf(s.content, s.content.length));
		}
	}

	public static final Snapshots Snapshots = new Snapshots() {
		/**
		 * Fails with status 4000 (not found) only when the name is unknown and creating is not asked for, and with
		 * 4004 (conflict, its id the name) while another device's save of it waits in conflictingSnapshots.
		 */
		@Override
		public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String fileName, boolean createIfNotFound) {
			byte[] stored, conflicting;
			synchronized (snapshots) {
				stored = snapshots.get(fileName);
				if (stored == null && createIfNotFound)
					snapshots.put(fileName, stored = new byte[0]);
				conflicting = conflictingSnapshots.get(fileName);
			}
			if (stored == null)
				return opened(new Status(4000), null, null);
			OpenSnapshot snapshot = new OpenSnapshot(fileName, Arrays.copyOf(stored, stored.length));
			if (conflicting != null)
				return opened(new Status(4004), snapshot, new OpenSnapshot(fileName, Arrays.copyOf(conflicting, conflicting.length)));
			return opened(Status.SUCCESS, snapshot, null);
		}

		@Override
		public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot,
				SnapshotMetadataChange metadataChange) {
			store(snapshot);
			return done((CommitSnapshotResult) new CommitSnapshotResult() {
				@Override
				public Status getStatus() {
					return Status.SUCCESS;
				}
			});
		}

		/** Closes without storing: the open copy's changes are dropped. */
		@Override
		public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
		}

		/** Keeps the chosen snapshot and ends the conflict; an unknown conflict id fails with 4006 (conflict missing). */
		@Override
		public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
			synchronized (snapshots) {
				if (conflictingSnapshots.remove(conflictId) == null)
					return opened(new Status(4006), null, null);
				store(snapshot);
			}
			return opened(Status.SUCCESS, snapshot, null);
		}
	};
}

/*
 * Gathers the home screen badge counts for activities, followed items, recent items, sync queue
 * and work planner into one HomeShortCutsCount. Each call creates fresh repository instances and
 * queries them one after another.
 */
package com.weltavia.dal;

import com.weltavia.clientmodel.HomeShortCutsCount;

public class HomeShortcutsRepo {

	/**
	 * userid is used only for the activity and work planner counts. The other three counts take no
	 * user.
	 */
	public HomeShortCutsCount homeShortCuts(long userid) {
		RecentItemRepo recentitemrepo = new RecentItemRepo();
		SyncQueueRepo syncqueuerepo = new SyncQueueRepo();
		MyActivityRepo myactivityrepo = new MyActivityRepo();
		StarredRepo starredRepo = new StarredRepo();
		WorkFlowRepo workFlowRepo = new WorkFlowRepo();
		HomeShortCutsCount homeShortCutsCount = new HomeShortCutsCount();

		int activityCount = myactivityrepo.getMyActivitiesBadgeCount(userid);
		int followedItemCount = starredRepo.getStarredItemBadgeCount(0);
		int recentItemCount = recentitemrepo.getRecentCount();
		int syncQueueCount = syncqueuerepo.getSyncCount();
		int workPlannerCount = workFlowRepo.getWorkPlannerBadgeCount(userid);

		homeShortCutsCount.setNoOfActivities(activityCount);
		homeShortCutsCount.setNoOfFollowedItems(followedItemCount);
		homeShortCutsCount.setNoOfRecent(recentItemCount);
		homeShortCutsCount.setNoOfSyncedItems(syncQueueCount);
		homeShortCutsCount.setNoOfWorkPlannerItems(workPlannerCount);

		return homeShortCutsCount;
	}
}

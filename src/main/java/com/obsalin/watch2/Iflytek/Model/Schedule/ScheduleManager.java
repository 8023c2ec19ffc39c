/*
 * Keeps an in-memory list of schedule tasks for the current watch and syncs it with the server.
 * Each of the three request methods fills in the given TokenRequest, attaches a step and enqueues
 * it. That step runs mapResponse and, only on result code 10000, rebuilds the list. Every change
 * goes through setSchedules, which replaces the contents and emits on changeSubject. Reads hand
 * out copies, so callers edit a detached list and push it back through setSchedules.
 */
package com.obsalin.watch2.Iflytek.Model.Schedule;

import ZallaTix.OurRequestManager.OurRequest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.result.ResultCodeMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScheduleManager extends ResultCodeMapper {

    private List<ScheduleInfo> scheduleList;
    /**
     * Emits 0 after every list replacement; the value carries no meaning, and subscribers should
     * re-read getSchedules.
     */
    private rx.subjects.PublishSubject<Integer> changeSubject;

    public ScheduleManager() {

        scheduleList = new ArrayList<>();
        changeSubject = rx.subjects.PublishSubject.create();
    }

    public rx.subjects.PublishSubject<Integer> getChangeSubject() {
        return changeSubject;
    }

    /**
     * Returns a new list, but the ScheduleInfo objects in it are the stored ones, not copies.
     */
    public List<ScheduleInfo> getSchedules() {

        List<ScheduleInfo> list = new ArrayList<>();
        list.addAll(scheduleList);

        return list;
    }

    /**
     * The argument must be a separate list, such as one from getSchedules: clear runs first, so
     * passing the stored list itself would empty it.
     */
    public void setSchedules(List<ScheduleInfo> schedules) {

        scheduleList.clear();
        scheduleList.addAll(schedules);

        changeSubject.onNext(0);
    }

    public ScheduleInfo getSchedule(String taskId) {

        // "-1" marks a schedule not yet saved, so a blank ScheduleInfo is returned for the editor
        // to fill in.
        if ("-1".equals(taskId)) {

            return new ScheduleInfo();
        } else {
            for (ScheduleInfo scheduleInfo : getSchedules()) {
                if (scheduleInfo.getTaskId().equals(taskId)) {
                    // Returns a copy of the first match, so edits stay local until saveSchedule
                    // succeeds; null means no such task.
                    return new ScheduleInfo(scheduleInfo);
                }
            }

            return null;
        }
    }

    public void requestSchedules(TokenRequest request) {

        request.url = "https://watch-api.example/watch/gettask";
        request.params = new HashMap<>();
        request.params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        request.params.put("type", String.valueOf(0));
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new ZallaTix.OurRequestManager.RequestStep() {
            @Override
            public void execute() {

                mapResponse(request);

                // 10000 is the success code checked after mapResponse; on any other code the
                // stored list is left unchanged.
                if (request.resultCode == 10000) {

                    JSONObject resultJson = JSON.parseObject(request.responseBody);
                    List<ScheduleInfo> schedules = new ArrayList<>();
                    JSONArray taskArray = resultJson.getJSONArray("tasks");

                    // A missing or empty "tasks" array still reaches setSchedules with an empty
                    // list, clearing stored schedules and notifying subscribers.
                    if (taskArray != null && !taskArray.isEmpty()) {
                        for (int i = 0, length = taskArray.size(); i < length; i++) {
                            schedules.add(new ScheduleInfo(taskArray.getJSONObject(i)));
                        }
                    }

                    setSchedules(schedules);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    public void saveSchedule(TokenRequest request, final ScheduleInfo schedule) {

        request.url = "https://watch-api.example/watch/savetask";
        request.params = new HashMap<>();
        request.params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        request.params.put("taskid", schedule.getTaskId());
        // getRepeat, getTaskDateTime and getStatus must be non-null here, since toString is called
        // on each.
        request.params.put("repeat", schedule.getRepeat().toString());
        request.params.put("taskdatetime", schedule.getTaskDateTime().toString());
        request.params.put("week", schedule.getWeek());
        request.params.put("content", schedule.getContent());
        request.params.put("status", schedule.getStatus().toString());
        request.params.put("type", String.valueOf(0));
        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new ZallaTix.OurRequestManager.RequestStep() {
            @Override
            public void execute() {

                mapResponse(request);

                if (request.resultCode == 10000) {

                    JSONObject resultJson = JSON.parseObject(request.responseBody);
                    String taskId = resultJson.getString("taskid");

                    List<ScheduleInfo> existingSchedules = getSchedules();

                    // New schedules keep "-1" until the server returns their real id, which is
                    // written back here before the schedule is appended.
                    if (schedule.getTaskId().equals("-1"))//新建
                    {
                        schedule.setTaskId(taskId);
                        existingSchedules.add(schedule);
                    } else//更新
                    {
                        int index = -1;
                        // The loop has no break, so if several entries share the id, the last
                        // match is replaced. If none matches, nothing is replaced, but
                        // setSchedules below still fires a change event.
                        for (ScheduleInfo existingSchedule : existingSchedules) {
                            if (existingSchedule.getTaskId().equals(taskId)) {
                                index = existingSchedules.indexOf(existingSchedule);
                            }
                        }

                        if (index != -1) {
                            schedule.setTaskId(taskId);
                            // The caller's schedule object itself is stored, so later changes to
                            // it also change the managed list.
                            existingSchedules.set(index, schedule);
                        }
                    }

                    setSchedules(existingSchedules);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    public void deleteSchedule(TokenRequest request, final String taskId) {

        request.url = "https://watch-api.example/watch/deltask";
        request.params = new HashMap<>();
        request.params.put("watchid", AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        request.params.put("taskid", taskId);
        request.method = OurRequest.ResRequestMethod.Post;
        request.steps.add(new ZallaTix.OurRequestManager.RequestStep() {
            @Override
            public void execute() {

                mapResponse(request);

                if (request.resultCode == 10000) {

                    List<ScheduleInfo> existingSchedules = getSchedules();

                    // 只有找到对应任务时才更新列表
                    for (ScheduleInfo scheduleInfo : existingSchedules) {
                        if (scheduleInfo.getTaskId().equals(taskId)) {
                            // Removal happens on the copy, and the loop breaks at once, which
                            // avoids a ConcurrentModificationException from continuing the
                            // iteration.
                            existingSchedules.remove(scheduleInfo);
                            setSchedules(existingSchedules);
                            break;
                        }
                    }
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }
}

/*
 * Holds the textbook list and per-book word-mastery records for the current watch, and loads them
 * and study progress from the server. Each load method fills in the caller's TokenRequest
 * (address, method, parameters), adds a RequestStep that parses the response body with fastjson,
 * and enqueues the request on the app's request manager. Books and mastery states are stored
 * through their setters, which emit on booksChanged or graspingChanged. Study progress is not
 * stored in the model; it is left in the request's extras under "list".
 */
package com.obsalin.watch2.Iflytek.Model.Study;

import ZallaTix.OurRequestManager.OurRequest;
import ZallaTix.OurRequestManager.RequestStep;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.TokenRequest;
import com.obsalin.watch2.Iflytek.Model.result.ResultCodeMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 学习数据模块
 */
public class StudyModel extends ResultCodeMapper {
    /**
     * 课本数据变化事件
     */
    public rx.subjects.PublishSubject<Integer> booksChanged = rx.subjects.PublishSubject.create();

    /**
     * 课本数据
     */
    private List<BookInfo> books;

    /**
     * Replaces the list, then emits 0 on booksChanged. The value carries no data, so subscribers
     * must call getBooks to see the new list.
     */
    public void setBooks(List<BookInfo> books) {
        this.books = books;
        booksChanged.onNext(0);
    }

    /**
     * Returns the stored list itself, not a copy. It is null until setBooks is first called.
     */
    public List<BookInfo> getBooks() {
        return books;
    }

    /**
     * 词语掌握情况变化事件
     */
    public rx.subjects.PublishSubject<Integer> graspingChanged = rx.subjects.PublishSubject.create();

    /**
     * 掌握情况
     */
    private List<WordGraspingStateInfo> graspingStates;

    /**
     * Same pattern as setBooks: it stores the list, then emits 0 on graspingChanged.
     */
    public void setGraspingStates(List<WordGraspingStateInfo> graspingStates) {
        this.graspingStates = graspingStates;
        graspingChanged.onNext(0);
    }

    public List<WordGraspingStateInfo> getGraspingStates() {
        return graspingStates;
    }

    /**
     * 获取指定课本的词语掌握情况
     * @param book           指定课本
     * @return               返回label，若不存在该课本的数据，返回null
     */
    public WordGraspingStateInfo getGraspingStateByBook(int book) {
        // Data that has never been loaded is treated the same as finding no match.
        if (getGraspingStates() == null)
            return null;
        // Linear scan in which the first entry whose getBook equals the argument wins. The caller
        // gets a new object built from that entry, not the stored one.
        for (WordGraspingStateInfo label : getGraspingStates()) {
            WordGraspingStateInfo info = label;
            if (book == info.getBook())
                return new WordGraspingStateInfo(info);
        }
        return null;
    }

    /**
     * Unlike loadStudyProgress, this step does not call mapResponse. It acts whenever isDone is
     * true and sets resultCode itself only when parsing fails.
     */
    public void loadBooks(TokenRequest request) {
        request.url = "https://hipanda.openspeech.cn/Speech/getbook";
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.isDone()) {
                    JSONArray booksJSON;
                    try {
                        // A body that is not a JSON object lands in the catch. So does a null
                        // body, because parseObject then yields null and getJSONArray throws.
                        booksJSON = JSON.parseObject(request.responseBody)
                                .getJSONArray("books");
                    } catch (Exception ex) {
                        // JSON解析失败
                        request.resultCode = 13;
                        return;
                    }

                    List<BookInfo> books = new ArrayList<>();
                    // An absent or empty books array returns before setBooks. The previously
                    // stored list stays and booksChanged does not fire.
                    if (booksJSON == null || booksJSON.isEmpty())
                        return;
                    for (int i = 0; i < booksJSON.size(); i++)
                        books.add(new BookInfo(booksJSON.getJSONObject(i)));

                    // Only reached with at least one book, which keeps the server's order.
                    setBooks(books);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Fetches study records for one book, within the window from startTime to endTime, for the
     * currently selected watch. The times are sent as decimal strings.
     */
    public void loadStudyProgress(TokenRequest request,
                                  final int book, long startTime,
                                  final long endTime,
                                  final boolean includeTopic) {
        Map<String, String> params = new HashMap<>();
        params.put("watchid", AppManager.getInstance().getWatchManagerModel()
                .getCurrentWatchId());
        params.put("book", String.valueOf(book));
        params.put("beginTime", String.valueOf(startTime));
        params.put("endTime", String.valueOf(endTime));

        request.url = "https://hipanda.openspeech.cn/Speech/getstudybybook";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                // mapResponse runs first so that the resultCode checked next reflects this
                // response. Only codes 0 and 2 are read as carrying a list.
                mapResponse((OurRequest) request);
                if (request.resultCode == 0
                        || request.resultCode == 2) {
                    JSONObject obj = JSON.parseObject(request.responseBody);

                    List<StudyProgressInfo> progresses = new ArrayList<>();
                    JSONArray _favs = obj.getJSONArray("list");
                    // Inserting each item at index 0 reverses the server's order, so a body list
                    // [a, b, c] becomes [c, b, a]. With no list, extras still receive an empty
                    // list.
                    if (_favs != null && !_favs.isEmpty())
                        for (int i = 0; i < _favs.size(); i++)
                            progresses.add(0,
                                    new StudyProgressInfo(_favs.getJSONObject(i)));
                    request.extras.put("list", progresses);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Fetches word-mastery states for the current watch. Parsing and the empty-list rule mirror
     * loadBooks, and the result is stored through setGraspingStates.
     */
    public void loadGraspingState(TokenRequest request) {
        Map<String, String> params = new HashMap<>();
        params.put("watchid", AppManager.getInstance().getWatchManagerModel()
                .getCurrentWatchId());

        request.url = "https://hipanda.openspeech.cn/Speech/getgraspingstate";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Get;
        request.steps.add(new RequestStep() {
            @Override
            public void execute() {
                if (request.isDone()) {
                    JSONArray labelsJSON;
                    try {
                        labelsJSON = JSON.parseObject(request.responseBody)
                                .getJSONArray("list");
                    } catch (Exception ex) {
                        // JSON解析失败
                        request.resultCode = 13;
                        return;
                    }

                    List<WordGraspingStateInfo> labels = new ArrayList<>();
                    // As in loadBooks, an empty or missing list keeps the old states and fires no
                    // graspingChanged.
                    if (labelsJSON == null || labelsJSON.isEmpty())
                        return;
                    for (int i = 0; i < labelsJSON.size(); i++)
                        labels.add(new WordGraspingStateInfo(labelsJSON
                                .getJSONObject(i)));

                    setGraspingStates(labels);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }
}

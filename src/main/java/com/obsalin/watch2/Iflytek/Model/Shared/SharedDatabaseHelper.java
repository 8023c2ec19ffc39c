/*
 * Keeps one SQLCipher database for each watch, named after the watch id and held at schema version
 * 10. onCreate builds every table with its current columns for a new file. onUpgrade walks an
 * older file forward one version step at a time until it reaches that same layout. encryptDatabase
 * is a separate routine. It rewrites an existing plaintext file for the watch as an encrypted copy
 * under the same name and keeps its schema version, so the helper's choice between create and
 * upgrade does not change.
 */
package com.obsalin.watch2.Iflytek.Model.Shared;

import android.content.Context;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Subclass of the SQLCipher open helper, which calls onCreate when a file's stored version is 0
 * and onUpgrade when the stored version is below the one passed to the constructor.
 */
public class SharedDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Each watch id maps to its own file; for example, watch id A1 opens A1.db in the app's
     * database directory, so rows of different watches never share a file.
     */
    public SharedDatabaseHelper(Context context, String watchId)
    {
        // Null means no custom cursor factory is used. Raising the version from 10 needs a new
        // step at the end of onUpgrade and the same change in onCreate; otherwise fresh and
        // upgraded installs end up with different schemas.
        super(context, watchId+".db", null, 10);
    }

    /**
     * Runs only for a file with no schema yet, and must give exactly what a version 1 file has
     * after every onUpgrade step, because a fresh install never passes through onUpgrade. For
     * example, tb_watch_list here already has grade_level, class_number and imei, which older
     * files only get in the step from version 3. The if-not-exists clauses make each statement do
     * nothing when its table is already there.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite key on msg_id plus group_id lets one message id appear in several groups,
        // while inserting the same pair twice conflicts.
        db.execSQL(
                "create table if not exists tb_chat " +
                        "(group_id TEXT," + //消息所属群组Id
                        "msg_id TEXT," +  //消息ID
                        "sender_name TEXT," +  //发送者用户昵称
                        "sender_id TEXT," +  //发送者用户Id
                        "sender_headimage_url TEXT," +  //发送者用户头像地址
                        "type INTEGER," +  //聊天类型
                        "content_url TEXT," +  //聊天正文
                        "send_time TEXT," +  //聊天时间
                        "voice_duration INTEGER," +  //语音聊天时长
                        "is_read INTEGER," + //本地消息的已读 0: 未读 1:已读
                        "voice_local_path TEXT," + //本地文件的绝对路径(如果是语音才有该消息)
                        "primary key(msg_id,group_id)" +
                        ")");

        //初始化group_read_statues表(某个群聊的聊天消息已读未读个数由 unread_count记录.)
        db.execSQL(
                "create table if not exists tb_group_read_status " +
                        "(group_id TEXT PRIMARY KEY," +
                        "unread_count INTEGER" +
                        ")");
        //初始化tb_msg_notification表
        db.execSQL(
                "create table if not exists tb_msg_notification " +
                        "(msg_id TEXT PRIMARY KEY," +
                        "watch_id TEXT," +
                        "type INTEGER," +
                        "msg TEXT," +
                        "time TEXT," +
                        "data TEXT," +
                        "address TEXT," +

                        "is_read INTEGER," +
                        "category INTEGER" +
                        ")");
        //初始化tb_watch_list表（手表列表）
        db.execSQL("create table if not exists tb_watch_list" +
                "(watch_id TEXT PRIMARY KEY," +
                "nickname TEXT," +
                "headimage_url TEXT," +
                "sex INTEGER," +
                "phone TEXT," +
                "short_phone TEXT," +
                "another_phone TEXT," +
                "height TEXT," +
                "weight TEXT," +
                "birthday TEXT," +
                "relation TEXT," +
                "is_admin INTEGER," +
                "electric TEXT," +
                "is_online INTEGER," +
                "timestamp INTEGER," +
                "product_type TEXT," +
                "firmware_version TEXT," +
                "grade_level INTEGER," +
                "class_number TEXT," +
                "imei TEXT" +
                ")");

        //初始化tb_watch_status表（手表状态）
        db.execSQL("create table if not exists tb_watch_status" +
                "(watch_id TEXT PRIMARY KEY," +
                "accuracy INTEGER," +
                "electric INTEGER," +
                "gps_time INTEGER," +
                "timestamp INTEGER," +
                "is_online INTEGER," +
                "lat TEXT," +
                "lon TEXT," +
                "net_type TEXT," +
                "location_type INTEGER," +
                "walk_num INTEGER," +
                "address TEXT," +
                "has_more_data INTEGER," +
                "is_indoor INTEGER," +
                "sdk_provider INTEGER," +
                "indoor_building_id TEXT," +
                "indoor_floor TEXT," +
                "indoor_address TEXT," +
                "encrypt_wifi_list TEXT" +
                ")");

        //初始化tb_watch_config表（手表配置）
        db.execSQL("create table if not exists tb_watch_config" +
                "(watch_id TEXT PRIMARY KEY," +
                "alert_mode INTEGER," +
                "pic_sync_mode INTEGER," +
                "volume INTEGER," +
                "switches TEXT," +
                "time_switch_on_enable INTEGER," +
                "time_switch_on_time INTEGER," +
                "time_switch_off_enable INTEGER," +
                "time_switch_off_time INTEGER," +
                "wifi_enable INTEGER," +
                "wifi_ssid TEXT," +
                "wifi_pwd TEXT," +
                "wifi_mac TEXT," +
                "data_limit_number INTEGER" +
                ")");


        //初始化tb_album_photo_cache相册照片缓存表
        db.execSQL(
                "create table if not exists tb_album_photo_cache" +
                        "(watch_id TEXT," +
                        "photo_id TEXT," +
                        "cache_photo_uri TEXT," +
                        "PRIMARY KEY(watch_id,photo_id)" +
                        ")");
        //初始化tb_album_picture_read_statues
        db.execSQL(
                "create table if not exists tb_album_picture_read_statues (" +
                        "watch_id TEXT," +
                        "album_type INTEGER," + //相册类型
                        "unread_picture_count INTEGER," +
                        "PRIMARY KEY(watch_id,album_type)" +
                        ")");


        //初始化tb_remote_res_cache远程定位、远程拍照缓存表
        db.execSQL(
                "create table if not exists tb_remote_res_cache" +
                        "(watch_id TEXT," +
                        "remote_res_type INTEGER," +
                        "remote_res_id TEXT," +
                        "cache_remote_res_uri TEXT," +
                        "remote_res_size TEXT," +
                        "remote_res_duration INTEGER," +
                        "remote_res_create_time TEXT," +
                        "remote_res_cache_file_path TEXT," +
                        "remote_res_download_state INTEGER" +
                        ")");

        //初始化tb_remote_res_read_statues
        db.execSQL("create table if not exists tb_remote_res_read_statues" +
                        "(watch_id TEXT,remote_res_type INTEGER,unread_remote_res_count INTEGER" +
                        ")");

        //初始化tb_watch_config_new 新手表设置表方式
        db.execSQL("create table if not exists tb_watch_config_new" +
                "(watch_id TEXT,key TEXT,data TEXT)"
        );

        //初始化tb_group_attribute 群属性表，主要存储是否确认群类型
        db.execSQL("create table if not exists tb_group_attributes" +
                        "(group_id TEXT," +
                        "is_confirmed_multi_watch_type INTEGER)"
        );

        //初始化tb_shared_attributes 一些属性表
        db.execSQL("create table if not exists tb_shared_attributes" +
                "(key TEXT,data TEXT)"
        );


        // Already includes remote_res_thumbnail_file_path, which upgraded files only receive in
        // the last step. In those files ALTER appends it after tb_is_delete, while here it sits
        // before remote_res_download_state. Column positions therefore differ between fresh and
        // upgraded files, and queries should name columns rather than rely on their order.
        db.execSQL("create table if not exists tb_remote_res" +
                "(" +
                "watch_id TEXT," +
                "remote_res_type INTEGER," +
                "remote_res_id TEXT," +
                "cache_remote_res_uri TEXT," +
                "remote_res_size TEXT," +
                "remote_res_duration INTEGER," +
                "remote_res_create_time TEXT," +
                "remote_res_cache_file_path TEXT," +
                "remote_res_thumbnail_file_path TEXT," +
                "remote_res_download_state INTEGER," +
                "tb_is_delete INTEGER" +
                ")");

        //初始化tb_contacts联系人表
        db.execSQL(
                "create table if not exists tb_contacts" +
                        "(watch_id TEXT," +
                        "contacts_id TEXT," +
                        "name TEXT," +
                        "phone TEXT," +
                        "short_number TEXT," +
                        "phone2 TEXT," +
                        "short_number_2 TEXT," +
                        "is_have_authority_emergency INTEGER," +
                        "is_have_authority_normal INTEGER," +
                        "is_have_authority_monitor INTEGER," +
                        "is_have_authority_remote_shoot INTEGER," +
                        "is_have_authority_remote_record INTEGER," +
                        "headimage_url TEXT," +
                        "is_display_phone_number INTEGER," +
                        "is_display_short_number INTEGER," +
                        "auto_answer_time INTEGER," +
                        "order_num INTEGER," +
                        "friend_watch_id TEXT," +
                        "user_id TEXT," +
                        "group_id TEXT," +
                        "group_type TEXT" +
                        ")");
    }

    /**
     * Each block checks the current version, applies that step's changes and advances oldVersion,
     * so the blocks cascade. A file at version 6 runs the 6, 7, 8 and 9 blocks in order and ends
     * matching onCreate. newVersion is never read, so every upgrade runs to the end of the chain.
     * The blocks must stay in ascending order and each must set oldVersion to the next number, or
     * later steps would be skipped.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1) {
            // ALTER TABLE ADD appends a column that is NULL in existing rows. SQLite rejects
            // adding a column that already exists, so this must run only on files that really are
            // at version 1.
            db.execSQL("alter table tb_watch_config add data_limit_number INTEGER");
            oldVersion = 2;
        }

        if (oldVersion == 2) {
            // pic_sync_mode is appended after data_limit_number here, while onCreate lists it
            // second, so tb_watch_config column positions also differ between fresh and upgraded
            // files. The two album tables that follow use if-not-exists, so this step still works
            // if they already exist.
            db.execSQL("alter table tb_watch_config add pic_sync_mode INTEGER");
            //初始化tb_album_photo_cache相册照片缓存表
            db.execSQL(
                    "create table if not exists tb_album_photo_cache" +
                            "(watch_id TEXT," +
                            "photo_id TEXT," +
                            "cache_photo_uri TEXT," +
                            "PRIMARY KEY(watch_id,photo_id)" +
                            ")");
            //初始化tb_album_picture_read_statues
            db.execSQL(
                    "create table if not exists tb_album_picture_read_statues (" +
                            "watch_id TEXT," +
                            "album_type INTEGER," + //相册类型
                            "unread_picture_count INTEGER," +
                            "PRIMARY KEY(watch_id,album_type)" +
                            ")");
            oldVersion = 3;
        }

        if (oldVersion == 3) {
            //初始化tb_remote_res_cache远程定位、远程拍照缓存表
            db.execSQL(
                    "create table if not exists tb_remote_res_cache" +
                            "(watch_id TEXT," +
                            "remote_res_type INTEGER," +
                            "remote_res_id TEXT," +
                            "cache_remote_res_uri TEXT," +
                            "remote_res_size TEXT," +
                            "remote_res_duration INTEGER," +
                            "remote_res_create_time TEXT," +
                            "remote_res_cache_file_path TEXT," +
                            "remote_res_download_state INTEGER" +
                            ")");
            //初始化tb_remote_res_read_statues
            db.execSQL("create table if not exists tb_remote_res_read_statues" +
                            "(watch_id TEXT,remote_res_type INTEGER,unread_remote_res_count INTEGER" +
                            ")"
            );
            //初始化tb_watch_config_new 新手表设置表方式
            db.execSQL("create table if not exists tb_watch_config_new" +
                            "(watch_id TEXT,key TEXT,data TEXT)"
            );
            // A version 3 tb_watch_list lacks these three columns, which onCreate declares
            // directly; rows written before this step keep NULL in all three.
            db.execSQL("alter table tb_watch_list add grade_level INTEGER");
            db.execSQL("alter table tb_watch_list add class_number TEXT");
            db.execSQL("alter table tb_watch_list add imei TEXT");
            oldVersion = 4;
        }

        if (oldVersion == 4) {
            //初始化tb_group_attribute 群属性表，主要存储是否确认群类型
            db.execSQL("create table if not exists tb_group_attributes" +
                            "(group_id TEXT," +
                            "is_confirmed_multi_watch_type INTEGER)"
            );
            //初始化tb_shared_attributes 一些属性表
            db.execSQL("create table if not exists tb_shared_attributes" +
                            "(key TEXT,data TEXT)"
            );
            oldVersion = 5;
        }

        // tb_remote_res is first created here; step 9 adds its thumbnail column.
        if (oldVersion == 5) {
            // address and has_more_data come before the indoor columns of the next step, which
            // matches the tb_watch_status column order in onCreate.
            db.execSQL("alter table tb_watch_status add address TEXT");
            db.execSQL("alter table tb_watch_status add has_more_data INTEGER");
            db.execSQL(
                    "create table if not exists tb_remote_res" +
                            "(" +
                            "watch_id TEXT," +
                            "remote_res_type INTEGER," +
                            "remote_res_id TEXT," +
                            "cache_remote_res_uri TEXT," +
                            "remote_res_size TEXT," +
                            "remote_res_duration INTEGER," +
                            "remote_res_create_time TEXT," +
                            "remote_res_cache_file_path TEXT," +
                            "remote_res_download_state INTEGER," +
                            "tb_is_delete INTEGER" +
                            ")"
            );
            oldVersion = 6;
        }

        if (oldVersion == 6) {
            // All five indoor-location columns are NULL for rows written before this step, so
            // readers must handle missing values for watches whose status came from an older
            // version.
            db.execSQL("alter table tb_watch_status add is_indoor INTEGER");
            db.execSQL("alter table tb_watch_status add sdk_provider INTEGER");
            db.execSQL("alter table tb_watch_status add indoor_building_id TEXT");
            db.execSQL("alter table tb_watch_status add indoor_floor TEXT");
            db.execSQL("alter table tb_watch_status add indoor_address TEXT");
            oldVersion = 7;

        }

        if (oldVersion == 7) {
            db.execSQL("alter table tb_watch_status add encrypt_wifi_list TEXT");
            oldVersion = 8;
        }

        // tb_contacts is new in this step, so no ALTER is needed. Its definition repeats the one
        // in onCreate and must be kept identical to it.
        if (oldVersion == 8) {
            //初始化tb_contacts联系人表
            db.execSQL(
                    "create table if not exists tb_contacts" +
                            "(watch_id TEXT," +
                            "contacts_id TEXT," +
                            "name TEXT," +
                            "phone TEXT," +
                            "short_number TEXT," +
                            "phone2 TEXT," +
                            "short_number_2 TEXT," +
                            "is_have_authority_emergency INTEGER," +
                            "is_have_authority_normal INTEGER," +
                            "is_have_authority_monitor INTEGER," +
                            "is_have_authority_remote_shoot INTEGER," +
                            "is_have_authority_remote_record INTEGER," +
                            "headimage_url TEXT," +
                            "is_display_phone_number INTEGER," +
                            "is_display_short_number INTEGER," +
                            "auto_answer_time INTEGER," +
                            "order_num INTEGER," +
                            "friend_watch_id TEXT," +
                            "user_id TEXT," +
                            "group_id TEXT," +
                            "group_type TEXT" +
                            ")");
            oldVersion = 9;
        }
        // Final step. It does not advance oldVersion because no later block exists, so a future
        // step would first need oldVersion set to 10 here.
        if (oldVersion == 9) {
            db.execSQL("alter table tb_remote_res add remote_res_thumbnail_file_path TEXT");
        }

    }

    //数据库加密处理
    public boolean encryptDatabase(Context context, String watchId)
    {
        // Converts the plaintext file for watchId into an encrypted file with the same name. It
        // returns true only when every statement up to the rename ran without an exception; any
        // exception is printed and gives false. If no file exists yet, openOrCreateDatabase makes
        // an empty one, and the result is an empty encrypted database.
        try {
            //获取未加密的数据库文件
            File originalFile = context.getDatabasePath(watchId+".db");
            //创建临时加密的文件
            File newFile = context.getDatabasePath(watchId+".temp");

            //打开未加密的数据库文件，加密的key是一个空字符串。
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(originalFile, "", null);

            //设置加密的临时文件路径、密钥，激活加密导出数据库命令。
            db.rawExecSQL(String.format("ATTACH DATABASE '%s' AS tempDB KEY '%s';", newFile.getAbsolutePath(), "DB_PASSPHRASE_PLACEHOLDER"));
            // sqlcipher_export copies the schema and rows of the main plaintext database into the
            // attached tempDB, which is encrypted with the key given in ATTACH.
            db.rawExecSQL("SELECT sqlcipher_export('tempDB');");
            // Detaching releases the temp file from this connection before it is opened on its own
            // below.
            db.rawExecSQL("DETACH DATABASE tempDB;");

            // Opening with the same passphrase as the ATTACH checks that the copy can be read
            // before the original is deleted. If this open fails, the plaintext file stays in
            // place.
            SQLiteDatabase db_enc = SQLiteDatabase.openOrCreateDatabase(newFile, "DB_PASSPHRASE_PLACEHOLDER", null);
            if (!db_enc.isOpen()) {
                return false;
            }
            // The version is set on the copy explicitly, so after the rename the helper decides
            // between onCreate and onUpgrade from the same number the plaintext file had.
            int version = db.getVersion();
            db_enc.setVersion(version);
            // Both handles are closed before the delete and rename, so no open connection still
            // refers to either file when they are swapped.
            db.close();
            db_enc.close();
            // Deleting first and then renaming leaves watchId.db as the encrypted copy under the
            // name the constructor uses.
            originalFile.delete();
            newFile.renameTo(context.getDatabasePath(watchId+".db"));

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}

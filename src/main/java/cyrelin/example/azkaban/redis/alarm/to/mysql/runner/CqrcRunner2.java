/*
 * Copies today's alarm data from Redis into MySQL when alarm.runner is CqrcRunner2. syncOldAlarm
 * groups today's ne:alarm values by device and code and writes one alarm row per configured code.
 * syncCarAlarmInfo acts only during hours 6 to 18. In that window it samples a capped number of
 * alarms stamped in the current hour, gives each a total of one and a 1000 ms address lookup, and
 * replaces that hour's rows in car_alarm_day. Outside the window the car pass does nothing,
 * including the seven-day Redis cleanup.
 */
package cyrelin.example.azkaban.redis.alarm.to.mysql.runner;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.XmlUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.stereotype.Component;
import org.w3c.dom.Element;

import cyrelin.example.azkaban.redis.alarm.to.mysql.bean.AlarmInfo;
import cyrelin.example.azkaban.redis.alarm.to.mysql.bean.AlarmRow;
import cyrelin.example.azkaban.redis.alarm.to.mysql.mapper.SqlMapper;

import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

/**
 * Active only when alarm.runner equals CqrcRunner2.
 */
@Component
@ConditionalOnProperty(name = "alarm.runner", havingValue = "CqrcRunner2")
public class CqrcRunner2 implements CommandLineRunner {

    final SqlMapper sqlMapper;
    final StringRedisTemplateExt stringRedisTemplateExt;

    public CqrcRunner2(SqlMapper sqlMapper, StringRedisTemplateExt stringRedisTemplateExt) {
        this.sqlMapper = sqlMapper;
        this.stringRedisTemplateExt = stringRedisTemplateExt;
    }

    Log log = LogFactory.get();
    ObjectMapper objectMapper = new ObjectMapper();

    @Value("${alarm.config.url}")
    String alarmConfigUrl;
    @Value("${parse.address.url}")
    String parseAddressUrl;

    @Override
    public void run(String... args) throws Exception {
        // Runs only if syncOldAlarm returns without throwing.
        syncOldAlarm();
        syncCarAlarmInfo();
    }

    /**
     * Produces at most one alarm row per device and configured fault code, written with one
     * replaceIntoAlarm call per device.
     */
    public void syncOldAlarm() throws IOException {
        log.info("syncOldAlarm开始");
        //  取出故障编码=故障等级，故障名称的映射
        List<Map<String, String>> alarmConfig = readAlarmConfig(HttpUtil.get(alarmConfigUrl));
        // Keyed by each config map's 故障编码 entry; a duplicate code keeps the later map.
        Map<String, Map<String, String>> alarmMap = new HashMap<>();
        alarmConfig.forEach( m1 ->{
            alarmMap.put(m1.get("故障编码"), m1 );
        });
//        1. 匹配到key   ne:alarm:*:*:yyyyMMdd*  取出设备号集合
        String keyPattern = "ne:alarm:*:*:"+new DateTime().toString("yyyyMMdd")+"*";
        log.info("从redis中取 {} 的设备编号集合",keyPattern);
        List<String> keys = new ArrayList<>();
        // Matches keys of the form ne:alarm:<did>:<code>:<today>…, and blank values are skipped
        // during grouping.
        keys.addAll(stringRedisTemplateExt.keys(keyPattern));
        log.info("从Redis中取到 {} 个key",keys.size());
//        1. 遍历所有key，并取出value
        log.info("通过keys取数据");
        Map<String, String> m = stringRedisTemplateExt.mgetByKeys(keys);
        log.info("取到 {} 条数据",m.size());
//        2. 循环所有key及value，放入到双层map中  k1=did k2=code v=list<alarm>
        log.info("循环所有数据，生成新对象");
        Map<String,Map<String, List<String>>> nm = new HashMap<>();
        m.forEach(( String k, String v)->{
            if( StrUtil.isNotBlank(v) ){
                // For ne:alarm:D1:C7:…, kk[2]=D1 is the device id and kk[3]=C7 the fault code.
                String[] kk = k.split(":");
                String did = kk[2];
                String code = kk[3];
                Map<String, List<String>> didMap = nm.get(did);
                if( MapUtil.isEmpty(didMap)){
                    didMap = new HashMap<>();
                    nm.put(did,didMap);
                }
                List<String> codeList = didMap.get(code);
                if( CollectionUtil.isEmpty(codeList) ){
                    codeList = new ArrayList<>();
                    didMap.put(code,codeList);
                }
                codeList.add(v);
            }
        });
        log.info("生成新对象完毕");

        log.info("排序新对象");
        nm.forEach((k,m1)->{
            m1.forEach((k1,l)->{
                // Lexicographic String order; the last element is then taken as the latest alarm.
                l.sort((o1,o2)-> o1.compareTo(o2));
            });
        });
        log.info("排序新对象完毕");

        log.info("处理数据");
        nm.forEach((did,m1)->{
            List<AlarmRow> alarmRows = new ArrayList<>();
            m1.forEach((code,alarms)->{
//        3. 判断该故障编码是否需要参与统计计算
                Map<String, String> config = alarmMap.get(code);
                // Codes missing from the downloaded table produce no row.
                if( MapUtil.isNotEmpty(config)){
//        4. 将list中的数据放入到alarmInfos中
            List<AlarmInfo> alarmInfos = new ArrayList<>();
            alarms.forEach( alarm ->{
                // Needs at least six underscore-separated parts, or info[5] throws.
                String[] info = alarm.split("_");
                alarmInfos.add( new AlarmInfo(info[0],info[1],info[2],info[3],info[4],info[5]) );
            });
//        5. 如果alarmInfos有数据
                if( CollectionUtil.isNotEmpty(alarmInfos)){
//          5.1 构造一个要插入数据库的alarmRow
//                    取到最后一条报警数据用于计算最后一次报警的地址和时间
                    AlarmInfo alarmInfo = alarmInfos.get(alarmInfos.size()-1);
                    AlarmRow alarmRow = new AlarmRow();
                    alarmRow.setDid(did);
                    alarmRow.setCode(code);
                    // parseInt throws if 故障等级 is missing or not numeric.
                    alarmRow.setLevel(Integer.parseInt(config.get("故障等级")));
                    alarmRow.setName(config.get("故障名称"));
                    // Counts all values grouped under this device and code.
                    alarmRow.setTotal(alarms.size());
//        6. 计算当前故障  lastTime ，lastAddress，lastLon，lastLat
                    alarmRow.setLastTime(DateUtil.parse(alarmInfo.getEndTime(),"yyyyMMddHHmmss"));
                    try{
                        // A 7000 ms timeout; any failure stores the fixed fallback text.
                        alarmRow.setLastAddress(HttpUtil.get(parseAddressUrl.replace("{lon}", alarmInfo.getStartLon()).replace("{lat}", alarmInfo.getStartLat()), 7000));
                    }catch ( Exception e){
                        alarmRow.setLastAddress("经纬度转换地址超时");
                        log.error("经纬度转换地址超时");
                    }
                    // Coordinate parsing is not caught, so bad numbers end the run.
                    alarmRow.setLastLon(Double.parseDouble(alarmInfo.getStartLon()));
                    alarmRow.setLastLat(Double.parseDouble(alarmInfo.getStartLat()));
//        7. 将alarmInfos 转换为字符串存到 alarmList
                    try {
                        // On failure the row is still saved, with alarmList not set.
                        alarmRow.setAlarmList(objectMapper.writeValueAsString(alarmInfos));
                    } catch (JsonProcessingException e) {
                        log.error(e);
                    }
                    alarmRows.add(alarmRow);
                }
                }
            });
//          5.2 存放到要保存到数据库的对象
            if( CollectionUtil.isNotEmpty(alarmRows)){
                //         将故障写入到数据库
                sqlMapper.replaceIntoAlarm(alarmRows);
            }
        });
        log.info("处理完毕");
        log.info("syncOldAlarm完毕");
    }

    public void syncCarAlarmInfo() {
        log.info("syncCarAlarmInfo开始");
        // thisHour(true) returns the 24-hour clock hour, so the window runs from 6:00 until 18:59.
        int hour = DateUtil.thisHour(true);
        // 只在6点到18点之间处理
        if( hour >= 6 && hour <= 18){
            DateTime d = DateTime.now();
            String today = d.toString("yyyyMMdd");
            String yyyyMMddHH = d.toString("yyyyMMddHH");
            HashOperations<String, String, String> opsForHash = stringRedisTemplateExt.opsForHash();
            // Hash fields are device ids; values are total_time_lon_lat with the time as
            // yyyyMMddHHmmss, and the leading total is ignored here.
            Map<String, String> alarminfos = opsForHash.entries(alarmPrefix + today);
            log.info("从redis中获取了 {} 个报警",alarminfos.size());
            List<AlarmRow> alarmList = new ArrayList<>();
            // Runs even when no alarm qualifies, so rows from earlier days are always cleared
            // inside the window.
            sqlMapper.delHistory( DateTime.now().toString("yyyy-MM-dd"));
            alarminfos.forEach((k,v)->{
                // The cap is 20+hour%9, which gives 25 at hour 14, 20 at hour 9 and 28 at hour 17.
                // Entries are taken in the map's iteration order, and later matches are skipped
                // once the cap is reached.
                String[] alarminfo = v.split("_");
                // 只取当前小时的报警，每次最多取 20+hour%9 条
                if( alarmList.size() < 20+hour%9 && alarminfo[1].startsWith(yyyyMMddHH) ){
                    AlarmRow alarmRow = new AlarmRow();
                    alarmRow.setDid(k);
                    // Each sampled alarm counts as one, whatever total the hash value carries.
                    alarmRow.setTotal(1);
                    alarmRow.setLastTime(DateTime.of(alarminfo[1],"yyyyMMddHHmmss"));
                    alarmRow.setLastLat(Double.parseDouble(alarminfo[3]));
                    alarmRow.setLastLon(Double.parseDouble(alarminfo[2]));
                    try{
                        // A shorter 1000 ms timeout; failures fall back to the fixed text.
                        alarmRow.setLastAddress(HttpUtil.get(parseAddressUrl.replace("{lon}", alarminfo[2]).replace("{lat}", alarminfo[3]), 1000));
                    }catch ( Exception e){
                        alarmRow.setLastAddress("经纬度转换地址超时");
                        log.error("经纬度转换地址超时");
                    }
                    alarmList.add(alarmRow);
                }
            });
            // The current hour's rows are deleted only when replacements are ready, so an hour
            // with no sampled alarms keeps what earlier runs in that hour wrote.
            if (alarmList.size() > 0) {
                sqlMapper.deleteCarAlarmCurrentHour( d.toString("yyyy-MM-dd HH"));
                log.info("准备保存 {} 个报警",alarmList.size());
                sqlMapper.replaceIntoCarAlarm(alarmList);
            }
            // Only the hash dated exactly seven days back is removed.
            String hisData = DateTime.now().offset(DateField.DAY_OF_YEAR, -7).toString("yyyyMMdd");
            stringRedisTemplateExt.delete(alarmPrefix + hisData);
        }
        log.info("syncCarAlarmInfo完毕");
    }

    private String alarmPrefix = "ne:car:alarm:";

    /**
     * Each outer void yields one map built from innermost voids that hold exactly two string
     * children, as key and value.
     */
    private static List<Map<String, String>> readAlarmConfig(String xml) {
        List<Map<String, String>> result = new ArrayList<>();
        Element root = XmlUtil.getRootElement(XmlUtil.parseXml(xml));
        for (Element list : XmlUtil.getElements(root, "object")) {
            for (Element add : XmlUtil.getElements(list, "void")) {
                Map<String, String> map = new HashMap<>();
                for (Element item : XmlUtil.getElements(add, "object")) {
                    for (Element put : XmlUtil.getElements(item, "void")) {
                        List<Element> kv = XmlUtil.getElements(put, "string");
                        if (kv.size() == 2) {
                            map.put(kv.get(0).getTextContent(), kv.get(1).getTextContent());
                        }
                    }
                }
                result.add(map);
            }
        }
        return result;
    }
}

CREATE TABLE IF NOT EXISTS alarm (
    did         VARCHAR(64)  NOT NULL,
    code        VARCHAR(64)  NOT NULL,
    `level`     INT,
    name        VARCHAR(255),
    total       INT,
    lastTime    DATETIME,
    lastAddress VARCHAR(255),
    lastLon     DOUBLE,
    lastLat     DOUBLE,
    updateTime  DATETIME,
    alarmList   LONGTEXT,
    PRIMARY KEY (did, code)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS car_alarm_day (
    did         VARCHAR(64)  NOT NULL,
    total       INT,
    lastTime    DATETIME,
    lastAddress VARCHAR(255),
    lastLon     DOUBLE,
    lastLat     DOUBLE,
    updateTime  DATETIME,
    PRIMARY KEY (did)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS business_info (
    did        VARCHAR(64)  NOT NULL,
    group_path VARCHAR(255),
    PRIMARY KEY (did)
) DEFAULT CHARSET = utf8mb4;

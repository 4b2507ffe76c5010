-- Tables of the platform and of other applications that the code reads with raw SQL.
-- Run once when the stand-in's in-memory database starts (kd.bos.db.DB).

-- HR clouds (hrcs): one row per cloud of the HR family; FID is the cloud id.
CREATE TABLE IF NOT EXISTS T_HRCS_HRCLOUD (
    FID VARCHAR(36) NOT NULL PRIMARY KEY,
    FINDEX INT DEFAULT 0
);

-- Function permissions (permission service): the permission items each entity type offers.
CREATE TABLE IF NOT EXISTS T_PERM_FUNCTIONPERM (
    FDENTITYTYPEID VARCHAR(64) NOT NULL,
    FPERMITEMID VARCHAR(36) NOT NULL
);

-- Permission items: id and number.
CREATE TABLE IF NOT EXISTS T_PERM_PERMITEM (
    FID VARCHAR(36) NOT NULL PRIMARY KEY,
    FNUMBER VARCHAR(100)
);

-- Entity metadata (meta): one row per entity number and key; FDATA holds the JSON of the setting
-- named by FKEY (e.g. CtrlType, the permission control type).
CREATE TABLE IF NOT EXISTS T_META_ENTITY (
    FNUMBER VARCHAR(100) NOT NULL,
    FKEY VARCHAR(50) NOT NULL,
    FTYPE VARCHAR(10),
    FDATA VARCHAR(4000)
);

-- Main entities and the app each belongs to.
CREATE TABLE IF NOT EXISTS T_META_MAINENTITYINFO (
    FID VARCHAR(100) NOT NULL PRIMARY KEY,
    FBIZAPPID VARCHAR(36)
);

-- Business apps: their cloud and industry.
CREATE TABLE IF NOT EXISTS T_META_BIZAPP (
    FID VARCHAR(36) NOT NULL PRIMARY KEY,
    FBIZCLOUDID VARCHAR(36),
    FINDUSTRY VARCHAR(36)
);

-- Deployed apps: FALLUSERAPP '1' for apps of all users, FDEPLOYSTATUS '2' once deployed.
CREATE TABLE IF NOT EXISTS T_META_APPRUNTIME (
    FID VARCHAR(36) NOT NULL PRIMARY KEY,
    FAPPID VARCHAR(36),
    FCLOUDID VARCHAR(36),
    FALLUSERAPP CHAR(1) DEFAULT '0',
    FDEPLOYSTATUS CHAR(1) DEFAULT '0'
);

-- Names of deployed apps per language (FLOCALEID such as zh_CN).
CREATE TABLE IF NOT EXISTS T_META_APPRUNTIME_L (
    FAPPID VARCHAR(36) NOT NULL,
    FLOCALEID VARCHAR(10) NOT NULL,
    FNAME VARCHAR(200)
);

-- Clouds and their order.
CREATE TABLE IF NOT EXISTS T_META_BIZCLOUD (
    FID VARCHAR(36) NOT NULL PRIMARY KEY,
    FSEQ INT DEFAULT 0
);

-- Names of clouds per language.
CREATE TABLE IF NOT EXISTS T_META_BIZCLOUD_L (
    FID VARCHAR(36) NOT NULL,
    FLOCALEID VARCHAR(10) NOT NULL,
    FNAME VARCHAR(200)
);

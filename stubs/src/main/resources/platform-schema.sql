-- Tables of the platform and of other applications that the code reads with raw SQL.
-- Run once when the stand-in's in-memory database starts (kd.bos.db.DB).

-- HR clouds (hrcs): one row per cloud of the HR family; FID is the cloud id.
CREATE TABLE IF NOT EXISTS T_HRCS_HRCLOUD (
    FID VARCHAR(36) NOT NULL PRIMARY KEY,
    FINDEX INT DEFAULT 0
);

-- Example administrative divisions of the sys route for the template upgrade (see README).
DROP TABLE IF EXISTS T_BD_ADMINDIVISION;
CREATE TABLE T_BD_ADMINDIVISION (FID BIGINT, FPARENTID BIGINT, FLEVEL VARCHAR(10), FFULLNAME VARCHAR(200));
INSERT INTO T_BD_ADMINDIVISION VALUES
    (140000, 0, '1', '山西省'),
    (140100, 140000, '2', '山西省太原市'),
    (140105, 140100, '3', '山西省太原市小店区');

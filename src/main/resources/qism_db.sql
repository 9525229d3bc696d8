-- The tables of qism_db that the program reads and writes.
CREATE DATABASE IF NOT EXISTS qism_db;
USE qism_db;

-- Messages queued for the modem: GSM.fetchMessages reserves, sends and deletes them.
CREATE TABLE IF NOT EXISTS text_messages (
    ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    PH_NUMBER VARCHAR(15) NOT NULL,
    MSG VARCHAR(500) NOT NULL,
    PRIORITY INT NOT NULL DEFAULT 0,
    RESERVATION_KEY INT NOT NULL DEFAULT 0
);

-- Messages listed by SMS_List.
CREATE TABLE IF NOT EXISTS MSG (
    ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    PH VARCHAR(15) NOT NULL,
    MSG VARCHAR(500) NOT NULL
);

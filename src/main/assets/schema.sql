CREATE TABLE Kosar (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	product_id INTEGER,
	name TEXT,
	"desc" TEXT,
	product TEXT,
	ar_tipus TEXT,
	egysegar INTEGER,
	csomag INTEGER,
	darab INTEGER,
	cost INTEGER,
	feltet_nevek TEXT,
	koretid INTEGER,
	koretnev TEXT,
	koretar INTEGER,
	husid INTEGER,
	husnev TEXT,
	husar INTEGER,
	szoszid INTEGER,
	szosznev TEXT,
	szoszar INTEGER
);
CREATE TABLE Settings_key_value (
	key TEXT PRIMARY KEY,
	value TEXT
);

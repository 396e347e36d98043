-- a More-tab row shown as it is (secondary screens): text, phone, web site, e-mail
INSERT INTO MORE_TAB (uuid, title, value, type, description, phone, email, website, access) VALUES
  ('more-press', 'Press office', NULL, 'text', '<b>Press</b> accreditation at the north entrance.', '+49 40 5550100', 'press@venue.example', 'http://localhost:18080/news/keynote.html', 1);
